// Stand-in for VASCO VACMAN Controller (com.vasco.utils.KernelParms): the 19 kernel parameters
// passed with every AAL2 call, by slot: 0 ITimeWindow, 1 STimeWindow, 2 DiagLevel, 3 GMTAdjust,
// 4 CheckChallenge, 5 IThreshold, 6 SThreshold, 7 ChkInactDays, 8 DeriveVector, 9 SyncWindow,
// 10 OnLineSG, 11 EventWindow, 12 HSMSlotId, 13 StorageKeyId, 14 TransportKeyId,
// 15-18 StorageDeriveKey1-4.
package com.vasco.utils;

public class KernelParms {

	static final int COUNT = 19;

	private final int[] parms = new int[COUNT];

	public KernelParms(int[] parms) {
		System.arraycopy(parms, 0, this.parms, 0, Math.min(parms.length, COUNT));
	}

	public KernelParms(int iTimeWindow, int sTimeWindow, int diagLevel, int gmtAdjust, int checkChallenge,
			int iThreshold, int sThreshold, int chkInactDays, int deriveVector, int syncWindow,
			int onLineSG, int eventWindow, int hsmSlotId, int storageKeyId, int transportKeyId,
			int storageDeriveKey1, int storageDeriveKey2, int storageDeriveKey3, int storageDeriveKey4) {
		this(new int[] { iTimeWindow, sTimeWindow, diagLevel, gmtAdjust, checkChallenge, iThreshold, sThreshold,
				chkInactDays, deriveVector, syncWindow, onLineSG, eventWindow, hsmSlotId, storageKeyId, transportKeyId,
				storageDeriveKey1, storageDeriveKey2, storageDeriveKey3, storageDeriveKey4 });
	}

	/** A copy of all 19 slots. */
	public int[] getParms() {
		return parms.clone();
	}

	public int getParm(int index) {
		return parms[index];
	}

	public void setParm(int index, int value) {
		parms[index] = value;
	}
}
