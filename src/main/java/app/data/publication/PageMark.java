/*
 * Lists the page marks a user can set, each pairing a label string resource with an icon resource.
 */
package app.data.publication;

import uk.nimbl.eesforschools.R;

public enum PageMark {

	KNOW(R.string.pagemark_iknowthis,
			R.drawable.maticon_wb_incandescent_black_24dp),
	NEEDSWORK(R.string.pagemark_needswork,
			R.drawable.maticon_replay_black_24dp),
	IMPORTANT(R.string.pagemark_important,
			R.drawable.maticon_star_black_24dp),
	IGNORE(R.string.pagemark_ignore,
			R.drawable.maticon_close_black_24dp),
	TEST(R.string.pagemark_test,
			R.drawable.maticon_done_all_black_24dp),
	ASKHELP(R.string.pagemark_askforhelp,
			R.drawable.maticon_question_answer_black_24dp);

	/**
	 * Maps a stored ordinal back to its mark, returning null for out-of-range values such as -1 or
	 * 6 instead of throwing.
	 */
	public static PageMark fromOrdinal(int ordinal) {
		if (ordinal < 0 || ordinal >= PageMark.values().length) {
			return null;
		} else {
			return PageMark.values()[ordinal];
		}
	}

	PageMark(int labelResId, int iconResId) {
		labelRes = labelResId;
		iconRes = iconResId;
	}

	public int labelRes;
	public int iconRes;
}
