package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.util.ArrayList;

/**
 * 合成的语句存储在TrackEntry中
 * 
 */

final class TrackEntry {
	private final static String tag = TrackEntry.class.getSimpleName();

	private int textStart;

	private int voiceStart;

	private int textEnd;

	public final void setStart(int t) {
		voiceStart = t;
	}

	public final int getTextStart() {
		return textStart;
	}

	public final void setTextStart(int t) {
		textStart = t;
	}

	public final int getTextEnd() {
		return textEnd;
	}

	public final void setTextEnd(int off) {
		textEnd = off;
	}

	/**
	 * Equal only when all three fields match; null gives false.
	 */
	public final boolean isSameTrack(TrackEntry e) {
		if (e == null) {
			return false;
		}

		if (e.voiceStart != voiceStart) {
			return false;
		}

		if (e.textStart != textStart) {
			return false;
		}

		if (e.textEnd != textEnd) {
			return false;
		}

		return true;
	}

	/**
	 * Binary search over tracks sorted by ascending voiceStart. It returns the entry whose start is
	 * at most voicePosition while the next start is at least voicePosition. Example: starts 0,
	 * 4000, 9000 with voicePosition 5000 returns the 4000 entry. voicePosition 9000 also returns
	 * the 4000 entry, since ties go to the earlier track.
	 */
	public static TrackEntry findTrack(ArrayList<TrackEntry> trackList,
			int voicePosition) {
		if (trackList == null) {
			CloudLog.i(tag, "trackList : " + trackList);
			return null;
		}

		int size = 0;
		if ((size = trackList.size()) == 0) {
			CloudLog.i(tag, "trackList.size() : " + size);
			return null;
		}

		int left = 0;
		int right = size;
		int mid = right / 2;
		while (left < right) {
			TrackEntry track = trackList.get(mid);
			TrackEntry nextTrack;
			if (mid + 1 < size) {
				nextTrack = trackList.get(mid + 1);
			} else {
				nextTrack = new TrackEntry();
				nextTrack.voiceStart = -1;
			}

			boolean beforeTrack = ((voicePosition != -1) && (track.voiceStart == -1 ? true
					: voicePosition < track.voiceStart));

			if (beforeTrack) {
				right = mid;
				mid = (left + right) / 2;
				continue;
			}
			boolean afterNextTrack = (voicePosition == -1 ? true
					: (nextTrack.voiceStart == -1 ? false
							: voicePosition > nextTrack.voiceStart));

			if (!afterNextTrack) {
				return track;
			} else {
				left = mid;
				mid = (mid + right) / 2;
			}
		}
		return null;
	}

}
