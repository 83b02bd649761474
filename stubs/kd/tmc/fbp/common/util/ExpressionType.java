/* Replacement for the maker's kinds of expression the expression editor builds. */
package kd.tmc.fbp.common.util;

public enum ExpressionType {
    Condition
}
