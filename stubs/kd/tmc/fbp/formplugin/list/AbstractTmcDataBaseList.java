/* Replacement for the maker's data list plugin base (query lists that fill their own list controls). */
package kd.tmc.fbp.formplugin.list;

import kd.bos.list.plugin.AbstractListPlugin;

public class AbstractTmcDataBaseList extends AbstractListPlugin {
}
