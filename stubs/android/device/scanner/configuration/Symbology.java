// Stand-in for the Urovo scanner SDK enum android.device.scanner.configuration.Symbology (a device library,
// not served on Maven Central): the symbologies the app switches on and off.
package android.device.scanner.configuration;

public enum Symbology {
	CODE39, CODE93, CODE128, EAN8, EAN13, INTERLEAVED25, MSI, PDF417, MICROPDF417, UPCA, UPCE, DATAMATRIX, QRCODE, MAXICODE, AZTEC, GS1_128, GS1_EXP, GS1_LIMIT
}
