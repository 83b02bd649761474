/* Replacement for the maker's operation helper: runs an operation on stored rows and reads its errors. */
package kd.tmc.fbp.common.helper;

import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {
    public static OperationResult execOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        return OperationServiceHelper.executeOperate(opKey, entity, pks, option);
    }

    /** The result's error messages, one a line. */
    public static String decodeMultiErrorMsg(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
