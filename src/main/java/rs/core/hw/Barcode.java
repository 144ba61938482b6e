package rs.core.hw;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Считанный штрихкод: тип и текст
 */
public class Barcode implements Parcelable {

	public enum BarcodeTypes {
		unknown, code39, code93, code128, ean8, ean13, ean13_2of5, interleaved2of5, msi, upca, upce, pdf417, micropdf417, datamatrix, qr, maxicode, azcode, gs128, gs1Stacked, gs1Limited, gs1Expanded
	}

	private BarcodeTypes _type;
	private String _data;

	public Barcode(BarcodeTypes type, String data) {
		_type = type == null ? BarcodeTypes.unknown : type;
		_data = data;
	}

	public BarcodeTypes getType() {
		return _type;
	}

	public String getData() {
		return _data;
	}

	@Override
	public String toString() {
		return _data;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_type.name());
		dest.writeString(_data);
	}

	public static final Parcelable.Creator<Barcode> CREATOR = new Parcelable.Creator<Barcode>() {

		@Override
		public Barcode createFromParcel(Parcel in) {
			return new Barcode(BarcodeTypes.valueOf(in.readString()), in.readString());
		}

		@Override
		public Barcode[] newArray(int size) {
			return new Barcode[size];
		}
	};
}
