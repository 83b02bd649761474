/* Stand-in for the platform's message of an operation. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
