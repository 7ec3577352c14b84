/*
 * Holds fixed tables of integer ids as public static arrays, one per kind of view, layout or
 * drawable, with no methods and no state that changes. Any code that reads an entry by its
 * position depends on the order inside each array, and each literal array here lists its ids in
 * ascending order, so inserting an id at its sorted place shifts every entry after it. The final
 * modifier only stops the fields from being reassigned, so every reader shares the same array
 * instances and a write to an element would be seen everywhere.
 */
package app.ui;

/**
 * Declared abstract and holding only static members, so it cannot be instantiated directly and its
 * arrays are reached as AttributeIds.name.
 */
public abstract class AttributeIds {
	/**
	 * 29 ids; toolbarAttrs repeats several of them, such as 2130968679 to 2130968684, so a change
	 * here is not carried over there.
	 */
	public static final int[] actionBarAttrs = new int[] {
		2130968635, 2130968636, 2130968637, 2130968679, 2130968680, 2130968681, 2130968682,
			2130968683, 2130968684, 2130968686, 2130968691, 2130968692, 2130968715, 2130968739, 2130968740, 2130968741,
			2130968742, 2130968743, 2130968750, 2130968753, 2130968772, 2130968782, 2130968794, 2130968797, 2130968798,
			2130968827, 2130968830, 2130968858, 2130968867,
	};

	/**
	 * Single entry, so only position 0 is valid; the same id also opens linearLayoutParamsAttrs.
	 */
	public static final int[] actionBarLayoutAttrs = new int[] {
		16842931,
	};

	public static final int[] actionMenuItemViewAttrs = new int[] {
		16843071,
	};

	/**
	 * Zero-length array: its length is 0 and any indexed read throws
	 * ArrayIndexOutOfBoundsException, so it can only stand where no entry is read.
	 */
	public static final int[] emptyAttrs = new int[] {
	};

	/**
	 * Five of its six ids also appear in actionBarAttrs; 2130968660 is the only one that does not.
	 */
	public static final int[] actionModeAttrs = new int[] {
		2130968635, 2130968636, 2130968660, 2130968739, 2130968830, 2130968867,
	};

	public static final int[] activityChooserAttrs = new int[] {
		2130968716, 2130968751,
	};

	/**
	 * Eight ids, so valid positions run from 0 to 7.
	 */
	public static final int[] alertDialogAttrs = new int[] {
		16842994, 2130968649, 2130968650, 2130968761, 2130968762, 2130968779, 2130968817,
			2130968818,
	};

	/**
	 * Holds the same six ids in the same order as stateListDrawableAttrs, yet is a separate array
	 * object, so editing one leaves the other unchanged.
	 */
	public static final int[] animatedStateListAttrs = new int[] {
		16843036, 16843156, 16843157, 16843158, 16843532, 16843533,
	};

	/**
	 * Ends with 16843161, which is also the sole entry of stateListItemAttrs and the first entry
	 * of animatedStateListTransitionAttrs.
	 */
	public static final int[] animatedStateListItemAttrs = new int[] {
		16842960, 16843161,
	};

	public static final int[] animatedStateListTransitionAttrs = new int[] {
		16843161, 16843849, 16843850, 16843851,
	};

	public static final int[] imageViewAttrs = new int[] {
		16843033, 2130968823, 2130968856, 2130968857,
	};

	/**
	 * Its first id, 16843074, also appears in switchAttrs, at position 2.
	 */
	public static final int[] seekBarAttrs = new int[] {
		16843074, 2130968853, 2130968854, 2130968855,
	};

	public static final int[] textHelperAttrs = new int[] {
		16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667,
	};

	/**
	 * 21 ids; its last four also end textAppearanceAttrs, but at different positions, e.g.
	 * 2130968726 sits at 15 here and at 12 there, so the two arrays cannot share indexes.
	 */
	public static final int[] textViewAttrs = new int[] {
		16842804, 2130968630, 2130968631, 2130968632, 2130968633, 2130968634, 2130968696,
			2130968697, 2130968698, 2130968699, 2130968701, 2130968702, 2130968703, 2130968704, 2130968724, 2130968726,
			2130968735, 2130968754, 2130968756, 2130968836, 2130968847,
	};

	/**
	 * The longest table in the class, with 127 ids; adding one in sorted order moves the position
	 * of every id after it.
	 */
	public static final int[] themeAttrs = new int[] {
		16842839, 16842926, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587,
			2130968588, 2130968589, 2130968590, 2130968591, 2130968592, 2130968593, 2130968595, 2130968596, 2130968598,
			2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607,
			2130968608, 2130968609, 2130968610, 2130968611, 2130968612, 2130968613, 2130968614, 2130968615, 2130968616,
			2130968619, 2130968620, 2130968621, 2130968622, 2130968623, 2130968629, 2130968641, 2130968642, 2130968643,
			2130968644, 2130968645, 2130968646, 2130968652, 2130968653, 2130968656, 2130968657, 2130968664, 2130968665,
			2130968666, 2130968667, 2130968668, 2130968669, 2130968670, 2130968671, 2130968672, 2130968674, 2130968685,
			2130968688, 2130968689, 2130968690, 2130968693, 2130968695, 2130968710, 2130968711, 2130968712, 2130968713,
			2130968714, 2130968741, 2130968749, 2130968757, 2130968758, 2130968759, 2130968760, 2130968763, 2130968764,
			2130968765, 2130968766, 2130968767, 2130968768, 2130968769, 2130968770, 2130968771, 2130968790, 2130968791,
			2130968792, 2130968793, 2130968795, 2130968802, 2130968803, 2130968804, 2130968805, 2130968809, 2130968810,
			2130968811, 2130968812, 2130968820, 2130968821, 2130968834, 2130968837, 2130968838, 2130968839, 2130968840,
			2130968841, 2130968842, 2130968843, 2130968844, 2130968845, 2130968846, 2130968868, 2130968869, 2130968870,
			2130968871, 2130968878, 2130968880, 2130968881, 2130968882, 2130968883, 2130968884, 2130968885, 2130968886,
			2130968887, 2130968888, 2130968889,
	};

	public static final int[] buttonBarLayoutAttrs = new int[] {
		2130968624,
	};

	public static final int[] capabilityAttrs = new int[] {
		2130968801, 2130968813,
	};

	public static final int[] circleImageAttrs = new int[] {
		2130968594, 2130968706, 2130968707, 2130968708, 2130968709,
	};

	/**
	 * Starts with 16843173, the same first id as gradientColorItemAttrs.
	 */
	public static final int[] colorStateListItemAttrs = new int[] {
		16843173, 16843551, 2130968625,
	};

	public static final int[] compoundButtonAttrs = new int[] {
		16843015, 2130968647, 2130968654, 2130968655,
	};

	public static final int[] drawerArrowToggleAttrs = new int[] {
		2130968627, 2130968628, 2130968640, 2130968663, 2130968700, 2130968737, 2130968819,
			2130968849,
	};

	/**
	 * Seven consecutive ids, 2130968727 through 2130968733, at positions 0 to 6.
	 */
	public static final int[] fontFamilyAttrs = new int[] {
		2130968727, 2130968728, 2130968729, 2130968730, 2130968731, 2130968732, 2130968733,
	};

	public static final int[] fontFamilyFontAttrs = new int[] {
		16844082, 16844083, 16844095, 16844143, 16844144, 2130968725, 2130968734, 2130968735,
			2130968736, 2130968876,
	};

	public static final int[] fragmentAttrs = new int[] {
		16842755, 16842960, 16842961,
	};

	/**
	 * Matches fragmentAttrs with its middle id 16842960 left out, so position 1 holds 16842961
	 * here but 16842960 there.
	 */
	public static final int[] fragmentContainerAttrs = new int[] {
		16842755, 16842961,
	};

	public static final int[] gradientColorAttrs = new int[] {
		16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
			16844048, 16844049, 16844050, 16844051,
	};

	public static final int[] gradientColorItemAttrs = new int[] {
		16843173, 16844052,
	};

	public static final int[] linearLayoutAttrs = new int[] {
		16842927, 16842948, 16843046, 16843047, 16843048, 2130968692, 2130968694, 2130968776,
			2130968815,
	};

	public static final int[] linearLayoutParamsAttrs = new int[] {
		16842931, 16842996, 16842997, 16843137,
	};

	public static final int[] listPopupWindowAttrs = new int[] {
		16843436, 16843437,
	};

	public static final int[] loadingImageAttrs = new int[] {
		2130968658, 2130968747, 2130968748,
	};

	/**
	 * Shares five of its six ids with menuItemAttrs; 16843232 appears only here.
	 */
	public static final int[] menuGroupAttrs = new int[] {
		16842766, 16842960, 16843156, 16843230, 16843231, 16843232,
	};

	/**
	 * 23 ids, so valid positions run from 0 to 22.
	 */
	public static final int[] menuItemAttrs = new int[] {
		16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233,
			16843234, 16843235, 16843236, 16843237, 16843375, 2130968597, 2130968617, 2130968618, 2130968626,
			2130968678, 2130968744, 2130968745, 2130968784, 2130968814, 2130968872,
	};

	public static final int[] menuViewAttrs = new int[] {
		16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130968796,
			2130968825,
	};

	public static final int[] navigationAttrs = new int[] {
		2130968576, 2130968577, 2130968582,
	};

	public static final int[] popupWindowAttrs = new int[] {
		16843126, 16843465, 2130968785,
	};

	public static final int[] popupBackgroundStateAttrs = new int[] {
		2130968824,
	};

	public static final int[] recycleListViewAttrs = new int[] {
		2130968786, 2130968789,
	};

	/**
	 * 17 ids, so valid positions run from 0 to 16.
	 */
	public static final int[] searchViewAttrs = new int[] {
		16842970, 16843039, 16843296, 16843364, 2130968659, 2130968677, 2130968687,
			2130968738, 2130968746, 2130968755, 2130968799, 2130968800, 2130968807, 2130968808, 2130968826, 2130968831,
			2130968879,
	};

	public static final int[] signInButtonAttrs = new int[] {
		2130968651, 2130968673, 2130968806,
	};

	/**
	 * Its last id, 2130968794, also appears in actionBarAttrs and toolbarAttrs.
	 */
	public static final int[] spinnerAttrs = new int[] {
		16842930, 16843126, 16843131, 16843362, 2130968794,
	};

	public static final int[] stateListDrawableAttrs = new int[] {
		16843036, 16843156, 16843157, 16843158, 16843532, 16843533,
	};

	public static final int[] stateListItemAttrs = new int[] {
		16843161,
	};

	public static final int[] swipeAttrs = new int[] {
		2130968675, 2130968676,
	};

	/**
	 * 14 ids, so valid positions run from 0 to 13.
	 */
	public static final int[] switchAttrs = new int[] {
		16843044, 16843045, 16843074, 2130968816, 2130968822, 2130968832, 2130968833,
			2130968835, 2130968850, 2130968851, 2130968852, 2130968873, 2130968874, 2130968875,
	};

	public static final int[] textAppearanceAttrs = new int[] {
		16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106,
			16843107, 16843108, 16843692, 16844165, 2130968726, 2130968735, 2130968836, 2130968847,
	};

	/**
	 * 30 ids; shares 2130968679 to 2130968684, 2130968772, 2130968794, 2130968827 and 2130968858
	 * with actionBarAttrs, each at its own position.
	 */
	public static final int[] toolbarAttrs = new int[] {
		16842927, 16843072, 2130968648, 2130968661, 2130968662, 2130968679, 2130968680,
			2130968681, 2130968682, 2130968683, 2130968684, 2130968772, 2130968773, 2130968774, 2130968777, 2130968780,
			2130968781, 2130968794, 2130968827, 2130968828, 2130968829, 2130968858, 2130968859, 2130968860, 2130968861,
			2130968862, 2130968863, 2130968864, 2130968865, 2130968866,
	};

	public static final int[] viewAttrs = new int[] {
		16842752, 16842970, 2130968787, 2130968788, 2130968848,
	};

	public static final int[] backgroundHelperAttrs = new int[] {
		16842964, 2130968638, 2130968639,
	};

	public static final int[] viewStubAttrs = new int[] {
		16842960, 16842994, 16842995,
	};

	public static final int[] customViewAttrs = new int[] {
		2130968721,
	};

	/**
	 * Reuses 16842766 from the menu tables and 16843296 from searchViewAttrs, each at a different
	 * position than in those arrays.
	 */
	public static final int[] editFieldAttrs = new int[] {
		16842766, 16843088, 16843296,
	};

	/**
	 * Its two ids, 2130968578 and 2130968581, bracket the pair in actionButtonAttrs, so together
	 * the two arrays cover 2130968578 to 2130968581.
	 */
	public static final int[] actionItemAttrs = new int[] {
		2130968578, 2130968581,
	};

	public static final int[] actionButtonAttrs = new int[] {
		2130968579, 2130968580,
	};

	public static final int[] fastScrollAttrs = new int[] {
		2130968717, 2130968718, 2130968719, 2130968720, 2130968722, 2130968723,
	};

	/**
	 * allowNegative, caption and readOnly of EditPlacement and EditGoal, as aapt makes them.
	 */
	public static final int[] orientationAttrs = com.service.reports.R.styleable.EditPlacement;

	public static final int[] scrollListAttrs = new int[] {
		2130968775, 2130968778, 2130968877,
	};

}
