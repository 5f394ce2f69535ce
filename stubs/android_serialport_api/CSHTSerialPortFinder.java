// Stand-in for the vendor serial helper's port finder; the readers only create it, so it lists nothing.
package android_serialport_api;

public class CSHTSerialPortFinder {
}
