/* Stand-in for the platform's stored multi-language value: the value of a multilang field. */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue(String value) {
        super(value);
    }
}
