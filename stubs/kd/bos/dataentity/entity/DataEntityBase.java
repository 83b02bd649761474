/* Stand-in for the platform's data entity base: what every data entity gives, its primary key. */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
