/* List data provider of the electronic-draft query page: both of its lists load their rows through it. */
package kd.tmc.cdm.formplugin.elcDraft.provider;

import kd.bos.mvc.list.ListDataProvider;

public class GetListDataProvider extends ListDataProvider {
}
