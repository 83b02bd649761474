/*
 * Replacement for the maker's org permission helper. The orgs a user is authorised for are rows of
 * the stand-in entity perm_userorg (user, org, app, entity, permitem).
 */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {
    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entityId, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and(new QFilter("app", "=", appId))
                .and(new QFilter("entity", "=", entityId)).and(new QFilter("permitem", "=", permItemId));
        return QueryServiceHelper.query("perm_userorg", "org", filter.toArray()).stream()
                .map(row -> row.getLong("org")).distinct().collect(Collectors.toList());
    }

    public static List<Long> getAuthorizedBankOrgIdList(Long userId, String appId, String entityId, String permItemId) {
        return getAuthorizedBankOrgId(userId, appId, entityId, permItemId);
    }

    public static List<Long> getNewAuthorizedBankOrgId(Long userId, String appId, String entityId, String permItemId) {
        return getAuthorizedBankOrgId(userId, appId, entityId, permItemId);
    }

    public static List<Long> getCacheUserPermission(long userId, String appId, String entityId, String permItemId) {
        return getAuthorizedBankOrgId(userId, appId, entityId, permItemId);
    }
}
