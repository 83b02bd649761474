/* Stand-in for the platform's business event. */
package kd.bos.bec.model;

public class KDBizEvent {
}
