package rs.core.hw;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import rs.core.Utils;

/**
 * Прочитанная NFC метка: UID, поддерживаемые технологии и, для MifareClassic,
 * данные секторов, открытых одним из заданных ключей (как ключ A или B).
 * Сектор, который ни один ключ не открыл, равен null.
 */
public class NfcTag implements Parcelable {

	private byte[] _uid;
	private String[] _techs;
	private byte[][] _sectors;

	public NfcTag(Tag tag, byte[][] keys) throws IOException {
		_uid = tag.getId();
		_techs = tag.getTechList();
		// Empty rather than null, so a tag without MifareClassic or keys still parcels and prints.
		_sectors = new byte[0][];

		MifareClassic mifare = MifareClassic.get(tag);
		if (mifare == null || keys == null) {
			return;
		}
		// The tag is closed in finally, even when a read throws; that IOException then leaves the
		// constructor.
		mifare.connect();
		try {
			// One slot per sector; sectors that no key opens stay null.
			_sectors = new byte[mifare.getSectorCount()][];
			for (int sector = 0; sector < _sectors.length; sector++) {
				if (authenticate(mifare, sector, keys)) {
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					int block = mifare.sectorToBlock(sector);
					for (int i = 0; i < mifare.getBlockCountInSector(sector); i++) {
						// A sector's blocks are consecutive from sectorToBlock. Every block is
						// read, the last one included.
						data.write(mifare.readBlock(block + i));
					}
					_sectors[sector] = data.toByteArray();
				}
			}
		} finally {
			mifare.close();
		}
	}

	private static boolean authenticate(MifareClassic mifare, int sector, byte[][] keys) throws IOException {
		for (byte[] key : keys) {
			// Null keys are skipped. Each key is tried as key A, then as key B, before moving to
			// the next key.
			if (key != null && (mifare.authenticateSectorWithKeyA(sector, key) || mifare.authenticateSectorWithKeyB(sector, key))) {
				return true;
			}
		}
		return false;
	}

	private NfcTag(Parcel in) {
		_uid = in.createByteArray();
		_techs = in.createStringArray();
		// Must read in the order writeToParcel writes: uid, techs, sector count, then each sector.
		_sectors = new byte[in.readInt()][];
		for (int i = 0; i < _sectors.length; i++) {
			_sectors[i] = in.createByteArray();
		}
	}

	/**
	 * @return UID метки hex-строкой
	 */
	public String getUid() {
		return Utils.dump(_uid);
	}

	public String[] getTechs() {
		return _techs;
	}

	public int getSectorCount() {
		return _sectors.length;
	}

	/**
	 * @return данные сектора (все его блоки) или null, если сектор не прочитан
	 */
	public byte[] getSector(int sector) {
		// Throws ArrayIndexOutOfBoundsException outside 0..getSectorCount()-1.
		return _sectors[sector];
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("UID ").append(getUid());
		for (int i = 0; i < _sectors.length; i++) {
			sb.append("; ").append(i).append(": ").append(_sectors[i] == null ? "-" : Utils.dump(_sectors[i]));
		}
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(_uid);
		dest.writeStringArray(_techs);
		dest.writeInt(_sectors.length);
		for (byte[] sector : _sectors) {
			// writeByteArray accepts null, so unread sectors come back as null after unparcelling.
			dest.writeByteArray(sector);
		}
	}

	public static final Parcelable.Creator<NfcTag> CREATOR = new Parcelable.Creator<NfcTag>() {

		@Override
		public NfcTag createFromParcel(Parcel in) {
			return new NfcTag(in);
		}

		@Override
		public NfcTag[] newArray(int size) {
			return new NfcTag[size];
		}
	};
}
