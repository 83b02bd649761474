/*
 * Stand-in for the platform's operation service plugin: the server-side work an entity's metadata
 * attaches to an operation key ("operations": {key: [plugin classes]}), done on the operation's rows
 * with its result at hand.
 */
package kd.bos.entity.plugin;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperationResult operationResult;

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    /** The operation's work, in its transaction. */
    public abstract void beginOperationTransaction(BeginOperationTransactionArgs e);
}
