package com.velvalia.hcicloudsdk.player;

import com.velvalia.hcicloudsdk.common.utils.CloudLog;

import java.util.ArrayList;

/**
 * 合成的语句存储在TrackEntry中
 * 
 */

final class TrackEntry {
	private final static String tag = TrackEntry.class.getSimpleName();

	private int endTime;

	private int startTime;

	private int byteOffset;

	public final void setStart(int t) {
		startTime = t;
	}

	public final int getEnd() {
		return endTime;
	}

	public final void setEnd(int t) {
		endTime = t;
	}

	public final int getByteOffset() {
		return byteOffset;
	}

	public final void setByteOffset(int off) {
		byteOffset = off;
	}

	/**
	 * Equal only when all three fields match; null gives false.
	 */
	public final boolean sameAs(TrackEntry e) {
		if (e == null) {
			return false;
		}

		if (e.startTime != startTime) {
			return false;
		}

		if (e.endTime != endTime) {
			return false;
		}

		if (e.byteOffset != byteOffset) {
			return false;
		}

		return true;
	}

	/**
	 * Binary search over tracks sorted by ascending startTime. It returns the entry whose start is
	 * at most mintime while the next start is at least mintime. Example: starts 0, 4000, 9000 with
	 * mintime 5000 returns the 4000 entry. mintime 9000 also returns the 4000 entry, since ties go
	 * to the earlier track.
	 */
	public static TrackEntry findTrack(ArrayList<TrackEntry> trackList,
			int mintime) {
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
			TrackEntry track = (TrackEntry) trackList.get(mid);
			TrackEntry nextTrack;
			if (mid + 1 < size) {
				nextTrack = (TrackEntry) trackList.get(mid + 1);
			} else {
				nextTrack = new TrackEntry();
				nextTrack.startTime = -1;
			}

			boolean allLeft = ((mintime != -1) && (track.startTime == -1 ? true
					: mintime < track.startTime)) ? true : false;

			if (allLeft) {
				right = mid;
				mid = (left + right) / 2;
				continue;
			}
			boolean nextTrackStart = (mintime == -1 ? true
					: (nextTrack.startTime == -1 ? false
							: mintime > nextTrack.startTime)) ? true : false;

			if (!nextTrackStart) {
				return track;
			} else {
				left = mid;
				mid = (mid + right) / 2;
			}
		}
		return null;
	}

}
