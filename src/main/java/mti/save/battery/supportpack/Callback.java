/*
 * Single-method listener receiving result strings such as success, fail, exit, logout or day.
 */
package mti.save.battery.supportpack;

public interface Callback
{
    public void onSuccess(final String arg);
}
