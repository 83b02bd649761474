/* Replacement for the maker's conversion-link helper: shows the documents a track-down found, one list per entity. */
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class TmcBotpHelper {
    public static void showTrackParameter(List<Tuple<String, List<Long>>> targets, IFormView view) {
        if (targets.isEmpty()) {
            view.showTipNotification("没有关联的单据。");
            return;
        }
        for (Tuple<String, List<Long>> target : targets) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId("bos_list");
            parameter.setBillFormId(target.item1);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCustomParam("bos_call_source_type", "botp_track");
            parameter.getListFilterParameter().setFilter(new QFilter("id", "in", target.item2));
            view.showForm(parameter);
        }
    }
}
