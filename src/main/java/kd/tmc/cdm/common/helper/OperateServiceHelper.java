/* Operations run on data entities the caller has already changed. */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperateServiceHelper {

    /** Runs the entity's operation on these data entities, as they are. */
    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entity, dataEntities, option);
    }
}
