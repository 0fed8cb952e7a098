/*
 * Models one body-composition item reported by a scale: a type code, its Chinese display label, an
 * integer value and a few flags. The constructor maps a byte code to a ProfileItem and picks the
 * label, the value width and the labelled flag. setValueForType then checks a raw integer against
 * that type's rules, and formatValue and describe turn the stored value into display text. The
 * nested enums hold the codes that both the validators and the formatters compare against. The
 * value starts at 0 and changes only when a setter accepts the input.
 */
package com.taltalia.everyday.profile;

import java.text.DecimalFormat;

public class BodyProfile {
	/**
	 * Set to 1 or 2 by the constructor according to the item type; nothing in this class reads it.
	 */
	int valueSize;
	String label;
	ProfileItem type;
	int value;
	/**
	 * True only for items set up through setFlaggedLabel, setFlaggedUnitLabel, setWeightUnitLabel
	 * or setBmrUnitLabel; setLabel leaves it false.
	 */
	boolean labelled;
	boolean configurable;

	public boolean isLabelled() {
		return labelled;
	}

	public enum WeightUnit {
		JHJK_PROFILE_WEIGHT_UNIT_JIN((byte) 0x01),/*< 斤 */
		JHJK_PROFILE_WEIGHT_UNIT_KG((byte) 0x02),/*< KG，公斤 */
		JHJK_PROFILE_WEIGHT_UNIT_LB((byte) 0x04),/*< LB，磅 */
		JHJK_PROFILE_WEIGHT_UNIT_ST((byte) 0x08);/*< ST，英石 */

		/**
		 * Linear scan over the cached constants; any code other than 1, 2, 4 or 8 falls back to
		 * JIN instead of failing.
		 */
		public static WeightUnit fromCode(int c) {
			for (WeightUnit b : CACHED_VALUES) {
				if (c == b.getCode()) {
					return b;
				}
			}
			return JHJK_PROFILE_WEIGHT_UNIT_JIN;
		}

		/**
		 * Cached so that lookups do not clone the constant array on every values() call.
		 */
		private static WeightUnit[] CACHED_VALUES = values();

		private WeightUnit(byte c) {
			this.code = c;
		}

		private final byte code;

		public byte getCode() {
			return code;
		}

	}

	public enum BmrUnit {
		JHJK_PROFILE_BMR_UNIT_KCAL((byte) 0x01);/*< 千卡 */

		private BmrUnit(byte code) {
			this.code = code;
		}

		private final byte code;

		public byte getCode() {
			return code;
		}
	}

	public enum Sex {
		JHJK_PROFILE_SEX_FEMALE((byte) 0x01), JHJK_PROFILE_SEX_MALE((byte) 0x02);

		private Sex(byte code) {
			this.code = code;
		}

		private final byte code;

		public byte getCode() {
			return code;
		}
	}

	public enum ProfileItem {
		JHJK_DEV_PROF_INVALID(0),
		JHJK_DEV_PROF_WEIGHT(1),
		JHJK_DEV_PROF_WEIGHT_UNIT(2),
		JHJK_DEV_PROF_FAT_RATIO(3),
		JHJK_DEV_PROF_MUS_RATIO(4),
		JHJK_DEV_PROF_BMR(5),
		JHJK_DEV_PROF_BMR_UNIT(6),
		JHJK_DEV_PROF_WATER_RATIO(7),
		JHJK_DEV_PROF_PROTEIN_RATIO(8),
		JHJK_DEV_PROF_BONE_WEIGHT(9),
		JHJK_DEV_PROF_AGE(10),
		JHJK_DEV_PROF_SEX(11),
		JHJK_DEV_PROF_HEIGHT(12),
		JHJK_DEV_PROF_RESERVED(13),
		JHJK_DEV_PROF_VISCERAL_FAT(14),
		JHJK_DEV_PROF_IMPEDANCE_50K(15),
		JHJK_DEV_PROF_WEIGHT_FROZEN_FLAG(251),
		JHJK_DEV_PROF_CALIBRATION(252),
		JHJK_DEV_PROF_MEASURE_DONE(253),
		JHJK_DEV_PROF_SELECT_ALL(254),
		JHJK_DEV_PROF_ALL(255);

		private static ProfileItem[] CACHED_VALUES = values();

		private final byte code;

		private ProfileItem(int c) {
			// Codes above 127 wrap to negative bytes, for example 251 is stored as -5, so fromCode
			// only matches them when given the signed byte value.
			this.code = (byte) c;
		}

		// Compares against the signed byte code; unknown codes map to INVALID
		public static ProfileItem fromCode(int c) {
			for (ProfileItem t : CACHED_VALUES) {
				if (c == t.getCode()) {
					return t;
				}
			}
			return JHJK_DEV_PROF_INVALID;
		}

		public byte getCode() {
			return code;
		}

		/**
		 * The comparison is on signed bytes, so a raw 0xFB byte matches WEIGHT_FROZEN_FLAG.
		 */
		public boolean matchesCode(byte c) {
			return code == c;
		}
	}

	/**
	 * A byte code missing from the table yields INVALID and reaches the default branch, as do
	 * RESERVED, SELECT_ALL and ALL. Those items get a width of 2 and a null label, which describe
	 * prints as "null".
	 */
	public BodyProfile(byte code) {
		this.type = ProfileItem.fromCode(code);
		this.value = 0;
		this.configurable = false;
		this.labelled = false;

		switch (type) {
		case JHJK_DEV_PROF_WEIGHT:
			setFlaggedLabel("体重");
			break;
		case JHJK_DEV_PROF_HEIGHT:
			setLabel("身高");
			break;
		case JHJK_DEV_PROF_AGE:
			setLabel("年龄");
			break;
		case JHJK_DEV_PROF_SEX:
			setLabel("性别");
			break;
		case JHJK_DEV_PROF_WEIGHT_UNIT:
			setWeightUnitLabel();
			break;
		case JHJK_DEV_PROF_FAT_RATIO:
			setFlaggedLabel("脂肪率");
			break;
		case JHJK_DEV_PROF_MUS_RATIO:
			setFlaggedLabel("肌肉率");
			break;
		case JHJK_DEV_PROF_BMR:
			setFlaggedLabel("基础代谢");
			break;
		case JHJK_DEV_PROF_VISCERAL_FAT:
			setFlaggedUnitLabel("内脏脂肪");
			break;
		case JHJK_DEV_PROF_BMR_UNIT:
			setBmrUnitLabel();
			break;
		case JHJK_DEV_PROF_WATER_RATIO:
			setFlaggedLabel("水分率");
			break;
		case JHJK_DEV_PROF_PROTEIN_RATIO:
			setFlaggedLabel("蛋白质率");
			break;
		case JHJK_DEV_PROF_BONE_WEIGHT:
			setFlaggedLabel("骨重");
			break;
		case JHJK_DEV_PROF_IMPEDANCE_50K:
			setFlaggedLabel("人体阻抗50kHz");
			break;
		case JHJK_DEV_PROF_WEIGHT_FROZEN_FLAG:
			setFlaggedUnitLabel("体重锁定标记");
			break;
		case JHJK_DEV_PROF_CALIBRATION:
			setLabel("设备校准");
			break;
		case JHJK_DEV_PROF_MEASURE_DONE:
			setLabel("测试完成");
			break;
		default:
			setTwoByteValue();
			break;
		}
	}

	private void setFlaggedLabel(String s) {
		labelled = true;
		valueSize = 2;
		label = s;
	}

	private void setLabel(String string) {
		this.valueSize = 1;
		this.label = string;
	}

	private void setFlaggedUnitLabel(String string) {
		labelled = true;
		valueSize = 1;
		label = string;
	}

	private void setTwoByteValue() {
		this.valueSize = 2;
	}

	private void setWeightUnitLabel() {
		labelled = true;
		valueSize = 1;
		label = "重量单位";
	}

	private void setBmrUnitLabel() {
		labelled = true;
		valueSize = 1;
		label = "基础代谢单位";
	}

	/**
	 * Any positive value reads as "1"; zero and negative values read as "0".
	 */
	private String formatFrozenFlag() {
		return value > 0 ? "1" : "0";
	}

	private String formatWeightUnit() {
		if (value == WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_JIN.getCode()) {
			return "斤";
		} else if (value == WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_KG.getCode()) {
			return "KG(公斤)";
		} else if (value == WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_LB.getCode()) {
			return "LB(磅)";
		} else if (value == WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_ST.getCode()) {
			return "ST(英石)";
		}
		// This is also the result for the initial value 0, since no weight unit has code 0.
		return "";
	}

	private String formatSex() {
		if (Sex.JHJK_PROFILE_SEX_FEMALE.getCode() == value) {
			return "女";
		} else if (Sex.JHJK_PROFILE_SEX_MALE.getCode() == value) {
			return "男";
		}
		return "";
	}

	private String formatBmrUnit() {
		if (BmrUnit.JHJK_PROFILE_BMR_UNIT_KCAL.getCode() == value) {
			return "千卡";
		}
		return "";
	}

	// Value is stored in hundredths
	private String formatWeight() {
		// For example, 6550 gives "65.5" because the pattern drops trailing zeros; 0 gives "0" and
		// a negative value gives "".
		return value >= 0 ? new DecimalFormat("#.##").format(((double) value) / 100d) : "";
	}

	// Value is stored in tenths of a percent
	private String formatPercent() {
		// Integer division splits off the tenths: 235 becomes "23" + "." + "5" + "%" = "23.5%". A
		// value of 0 gives "" because the test is strictly positive.
		return value > 0 ? new DecimalFormat("#").format((value / 10)) + "." + new DecimalFormat("#").format((value % 10)) + "%" : "";
	}

	public ScaleDevice.DeviceError setWeightUnit(int code) {
		// Only the four exact codes 1, 2, 4 and 8 are accepted; on rejection the value keeps its
		// previous content.
		if (code == WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_JIN.getCode() || code == WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_KG.getCode() || code == WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_LB.getCode()
				|| code == WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_ST.getCode()) {
			value = code;
			return ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK;
		} else {
			return ScaleDevice.DeviceError.JHJK_DEV_INVALID_PROF_DATA;
		}
	}

	public boolean isValidType() {
		return !(type == ProfileItem.JHJK_DEV_PROF_INVALID);
	}

	public boolean matchesType(byte code) {
		return this.type.matchesCode(code);
	}

	private ScaleDevice.DeviceError setNonNegativeValue(int value) {
		if (value >= 0) {
			this.value = value;
			return ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK;
		} else {
			return ScaleDevice.DeviceError.JHJK_DEV_INVALID_PROF_DATA;
		}
	}

	private ScaleDevice.DeviceError setValueBelow1000(int value) {
		// The accepted range is 1 to 999 tenths, at most "99.9%" once formatted; 0 is rejected.
		if (value < 1000 && value > 0) {
			this.value = value;
			return ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK;
		} else {
			return ScaleDevice.DeviceError.JHJK_DEV_INVALID_PROF_DATA;
		}
	}

	private ScaleDevice.DeviceError setSexValue(int value) {
		if (value == Sex.JHJK_PROFILE_SEX_FEMALE.getCode() || value == Sex.JHJK_PROFILE_SEX_MALE.getCode()) {
			this.value = value;
			return ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK;
		} else {
			return ScaleDevice.DeviceError.JHJK_DEV_INVALID_PROF_DATA;
		}
	}

	private ScaleDevice.DeviceError setBmrUnitValue(int value) {
		if (BmrUnit.JHJK_PROFILE_BMR_UNIT_KCAL.getCode() != value) {
			return ScaleDevice.DeviceError.JHJK_DEV_INVALID_PROF_DATA;
		} else {
			this.value = value;
			return ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK;
		}
	}

	/**
	 * Chooses the check by type. Each branch either stores the value and returns
	 * JHJK_DEV_STAGE_OK, or leaves it untouched and returns JHJK_DEV_INVALID_PROF_DATA. The frozen
	 * flag and the default branch apply the same non-negative rule.
	 */
	public ScaleDevice.DeviceError setValueForType(int value) {
		switch (type) {
		case JHJK_DEV_PROF_WEIGHT_UNIT:
			return setWeightUnit(value);
		case JHJK_DEV_PROF_FAT_RATIO:
		case JHJK_DEV_PROF_MUS_RATIO:
		case JHJK_DEV_PROF_WATER_RATIO:
		case JHJK_DEV_PROF_PROTEIN_RATIO:
			return setValueBelow1000(value);
		case JHJK_DEV_PROF_SEX:
			return setSexValue(value);
		case JHJK_DEV_PROF_BMR_UNIT:
			return setBmrUnitValue(value);
		case JHJK_DEV_PROF_WEIGHT_FROZEN_FLAG:
			return setNonNegativeValue(value);
		default:
			if (value >= 0) {
				this.value = value;
				return ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK;
			} else {
				return ScaleDevice.DeviceError.JHJK_DEV_INVALID_PROF_DATA;
			}
		}
	}

	public String formatValue() {
		switch (type) {
		case JHJK_DEV_PROF_WEIGHT_UNIT:
			return formatWeightUnit();
		case JHJK_DEV_PROF_SEX:
			return formatSex();
		case JHJK_DEV_PROF_WEIGHT:
		case JHJK_DEV_PROF_BONE_WEIGHT:
			return formatWeight();
		case JHJK_DEV_PROF_FAT_RATIO:
		case JHJK_DEV_PROF_MUS_RATIO:
		case JHJK_DEV_PROF_WATER_RATIO:
		case JHJK_DEV_PROF_PROTEIN_RATIO:
			return formatPercent();
		case JHJK_DEV_PROF_BMR_UNIT:
			return formatBmrUnit();
		case JHJK_DEV_PROF_WEIGHT_FROZEN_FLAG:
			return formatFrozenFlag();
		default:
			break;
		}
		// Height, age, BMR, visceral fat, impedance, calibration and the other remaining types
		// print as plain integers.
		return value >= 0 ? Integer.toString(value) : "";
	}

	public String describe() {
		// Masking undoes sign extension, so code -5 becomes 251 and prints as "0xFB". There is no
		// zero padding, so weight with value 6550 gives "0x1, 体重 65.5".
		String t = "0x" + Integer.toHexString(this.type.getCode() & 0xFF).toUpperCase();
		return t + ", " + label + " " + formatValue();
	}

	/**
	 * The only way configurable becomes true; the constructor sets it to false.
	 */
	public void markConfigurable() {
		this.configurable = true;
	}

	public boolean isConfigurable() {
		return configurable;
	}
}
