/* Stand-in for the platform's filter condition of a list control (a scheme's conditions). */
package kd.bos.entity.filter;

public class FilterCondition {
}
