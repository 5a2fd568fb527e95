// Stand-in for the BlackBerry device API (net.rim.device.api.system.SystemListener2): a device
// interface the program implements; only the methods AppEngine defines.
package net.rim.device.api.system;

public interface SystemListener2 extends SystemListener
{
	void backlightStateChange(boolean on);

	void cradleMismatch(boolean mismatch);

	void fastReset();

	void powerOffRequested(int reason);

	void usbConnectionStateChange(int state);
}
