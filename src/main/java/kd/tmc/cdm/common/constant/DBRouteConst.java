/*
 * Routes of the databases the draft business reads with plain SQL.
 */
package kd.tmc.cdm.common.constant;

import kd.bos.db.DBRoute;

public class DBRouteConst {
    /** The treasury database, which holds the draft tables. */
    public static final DBRoute TMC = new DBRoute("tmc");
}
