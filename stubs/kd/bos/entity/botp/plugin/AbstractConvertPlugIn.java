/*
 * Stand-in for the platform's conversion plugin base: the target entity type and the conversion's
 * options, and the events a conversion raises, each doing nothing until a plugin overrides it.
 */
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

public abstract class AbstractConvertPlugIn {
    private MainEntityType tgtMainType;
    private OperateOption option;

    public void setContext(MainEntityType tgtMainType, OperateOption option) {
        this.tgtMainType = tgtMainType;
        this.option = option;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public OperateOption getOption() {
        return option;
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }
}
