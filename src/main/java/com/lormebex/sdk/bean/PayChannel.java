/*
 * Describes one payment channel as a Parcelable value: an integer id, five text fields and an
 * optional primary and secondary nested channel. The id drives every lookup. getIconRes and
 * getTitle switch on it to find drawable and string resources by name through ResourceUtils.
 * getFragmentClass and isSupported consult a static id-to-Fragment table, and isSupported also
 * asks DeviceUtils about Google Play. writeToParcel and CREATOR must write and read the same
 * fields in the same order, nested channels included, so instances can pass between Android
 * components.
 */
package com.lormebex.sdk.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import com.lormebex.sdk.payment.web.PaymentWebFragment;
import com.lormebex.sdk.util.DeviceUtils;
import com.lormebex.sdk.util.ResourceUtils;

public class PayChannel implements Parcelable {

	/**
	 * Ids compared against channelId in each switch and in FRAGMENT_CLASSES. A new id needs its
	 * own case in every place that should recognise it; otherwise getIconRes returns 0, getTitle
	 * returns an empty string and getFragmentClass returns null.
	 */
	public static final int CHANNEL_12CALL = 1;
	public static final int CHANNEL_TM = 2;
	public static final int CHANNEL_MOL = 3;
	public static final int CHANNEL_ZEST = 4;

	public static final int CHANNEL_MYCARD = 1004001;
	public static final int CHANNEL_MYCARD_MEMBER = 1004002;
	public static final int CHANNEL_MYCARD_BILLING = 1004003;

	public static final int CHANNEL_MOL_GLOBAL = 1005002;

	public static final int CHANNEL_MOL_WALLET = 1005001;
	public static final int CHANNEL_PAYPAL = 1002000;
	public static final int CHANNEL_GP = 1003000;

	public static final int CHANNEL_RIXTY = 1005003;
	public static final int CHANNEL_NGAN = 1005005;
	/**  泰國 CHANNEL_EASY2PAY */
	public static final int CHANNEL_EASY2PAY_TH = 1006000;
	/**  馬來 CHANNEL_EASY2PAY */
	public static final int CHANNEL_EASY2PAY_MY = 1007000;

	public static final int CHANNEL_INDOMOG_VOUCHER = 1008001;
	public static final int CHANNEL_INDOMOG_ACCOUNT = 1008002;

	public static final int CHANNEL_YANDEX = 1009001;
	public static final int CHANNEL_YANDEX_2 = 1009002;
	public static final int CHANNEL_YANDEX_3 = 1009003;

	public static final int CHANNEL_VNPT_VNP = 1010001;
	public static final int CHANNEL_VNPT_VMS = 1010002;
	public static final int CHANNEL_VNPT_FPT = 1010003;
	public static final int CHANNEL_VNPT_VTT = 1010004;
	public static final int CHANNEL_VNPT_MGC = 1010005;
	public static final int CHANNEL_VNPT_ONC = 1010006;

	public static final int CHANNEL_BOA = 1018000;
	public static final int CHANNEL_GLOBE = 1019000;
	public static final int CHANNEL_CODA = 1020000;
	public static final int CHANNEL_CHERRY = 1021000;
	public static final int CHANNEL_UPAY = 1022000;

	public static final int CHANNEL_1024001 = 1024001;
	public static final int CHANNEL_1024002 = 1024002;
	public static final int CHANNEL_1024003 = 1024003;
	public static final int CHANNEL_1024004 = 1024004;
	public static final int CHANNEL_1024005 = 1024005;
	public static final int CHANNEL_1024006 = 1024006;

	/**
	 * channelId is the only field the lookup methods read. The title field below is separate from
	 * getTitle(Context), which ignores it and returns a resource string chosen by id.
	 */
	public int channelId;
	public String title;
	public String code;
	public String secret;
	public String detail;

	public String extra;

	/**
	 * Nested channels are written recursively, each with its own nested pair. Either may be null,
	 * and Parcel writes and reads a null parcelable back as null.
	 */
	public PayChannel primaryChannel;
	public PayChannel secondaryChannel;

	public static final Creator<PayChannel> CREATOR = new Creator<PayChannel>() {
			@Override
			public PayChannel createFromParcel(Parcel in) {
				return readFromParcel(in);
			}

			@Override
			public PayChannel[] newArray(int size) {
				return new PayChannel[size];
			}

			// Reads in exactly the order writeToParcel writes: the int id, five strings, then the
			// two nested channels. Reordering one side without the other shifts every later value.
			// The nested PayChannel class is resolved through this anonymous Creator's own class
			// loader.
			public PayChannel readFromParcel(Parcel value) {
				PayChannel channel = new PayChannel();
				channel.channelId = value.readInt();
				channel.title = value.readString();
				channel.code = value.readString();
				channel.secret = value.readString();
				channel.detail = value.readString();
				channel.extra = value.readString();
				channel.primaryChannel = value.readParcelable(getClass().getClassLoader());
				channel.secondaryChannel = value.readParcelable(getClass().getClassLoader());

				return channel;
			}
		};


	/**
	 * Maps channel ids to the Fragment that runs their payment. Only the three MyCard ids are
	 * registered, and all three open PaymentWebFragment. Being in this table is also what
	 * isSupported checks for every id except Google Play.
	 */
	private static SparseArray<Class<? extends Fragment>> FRAGMENT_CLASSES = new SparseArray<>();

	static {
		FRAGMENT_CLASSES.put(CHANNEL_MYCARD, PaymentWebFragment.class);
		FRAGMENT_CLASSES.put(CHANNEL_MYCARD_MEMBER, PaymentWebFragment.class);
		FRAGMENT_CLASSES.put(CHANNEL_MYCARD_BILLING, PaymentWebFragment.class);
	}

	/**
	 * Returns null for any id missing from FRAGMENT_CLASSES, because SparseArray.get yields null
	 * for absent keys, so callers must check before instantiating the fragment.
	 */
	public Class<? extends Fragment> getFragmentClass() {
		return FRAGMENT_CLASSES.get(this.channelId);
	}

	/**
	 * Looks up a drawable by resource name for the id and returns 0 when no case matches. For
	 * example, CHANNEL_MYCARD_MEMBER, CHANNEL_MOL_WALLET and CHANNEL_1024001 through
	 * CHANNEL_1024006 have no case here, so they get 0.
	 */
	public int getIconRes(Context context) {
		int iconRes = 0;

		switch (channelId) {
			case CHANNEL_12CALL:
				iconRes = ResourceUtils.getId(context, "item_12call");
				break;
			case CHANNEL_TM:
				iconRes = ResourceUtils.getId(context, "item_tm");
				break;
			case CHANNEL_MOL:
				iconRes = ResourceUtils.getId(context, "item_mol");
				break;
			case CHANNEL_ZEST:
				iconRes = ResourceUtils.getId(context, "item_zest");
				break;
			case CHANNEL_PAYPAL:
				iconRes = ResourceUtils.getId(context, "item_paypal");
				break;
			case CHANNEL_GP:
				iconRes = ResourceUtils.getId(context, "item_gp");
				break;
			case CHANNEL_MOL_GLOBAL:
				iconRes = ResourceUtils.getId(context, "item_mol_global");
				break;
			case CHANNEL_RIXTY:
				iconRes = ResourceUtils.getId(context, "item_rixty");
				break;
			case CHANNEL_MYCARD:
				iconRes = ResourceUtils.getId(context, "item_mycard");
				break;
			case CHANNEL_NGAN:
				iconRes = ResourceUtils.getId(context, "item_ngan");
				break;
			case CHANNEL_YANDEX:
				iconRes = ResourceUtils.getId(context, "item_yandex");
				break;
			case CHANNEL_EASY2PAY_MY:
				iconRes = ResourceUtils.getId(context, "item_ep_my");
				break;
			case CHANNEL_EASY2PAY_TH:
				iconRes = ResourceUtils.getId(context, "item_ep_th");
				break;
			case CHANNEL_VNPT_VNP:
				iconRes = ResourceUtils.getId(context, "item_vnp");
				break;
			case CHANNEL_VNPT_VMS:
				iconRes = ResourceUtils.getId(context, "item_vms");
				break;
			case CHANNEL_VNPT_FPT:
				iconRes = ResourceUtils.getId(context, "item_fpt");
				break;
			case CHANNEL_VNPT_VTT:
				iconRes = ResourceUtils.getId(context, "item_vtt");
				break;
			case CHANNEL_VNPT_MGC:
				iconRes = ResourceUtils.getId(context, "item_mgc");
				break;
			case CHANNEL_VNPT_ONC:
				iconRes = ResourceUtils.getId(context, "item_onc");
				break;
			case CHANNEL_INDOMOG_VOUCHER:
				iconRes = ResourceUtils.getId(context, "item_indomog");
				break;
			case CHANNEL_BOA:
				iconRes = ResourceUtils.getId(context, "item_boa");
				break;

			case CHANNEL_CODA:
				iconRes = ResourceUtils.getId(context, "item_coda");
				break;
			case CHANNEL_GLOBE:
				iconRes = ResourceUtils.getId(context, "item_globe");
				break;
			case CHANNEL_CHERRY:
				iconRes = ResourceUtils.getId(context, "item_cherry");
				break;
			case CHANNEL_UPAY:
				iconRes = ResourceUtils.getId(context, "item_upay");
				break;
		}

		return iconRes;

	}

	/**
	 * The title comes from a string resource chosen by id, not from the title field. Unmatched ids
	 * such as CHANNEL_YANDEX_2 return an empty string. Some ids share a resource: CHANNEL_MOL and
	 * CHANNEL_MOL_GLOBAL both use title_mol, and the two Easy2Pay ids share title_easy2pay.
	 */
	public String getTitle(Context context) {
		String title = "";
		switch (channelId) {
			case CHANNEL_12CALL:
				title = ResourceUtils.getString(context, "title_12call");
				break;
			case CHANNEL_TM:
				title = ResourceUtils.getString(context, "title_tm");
				break;
			case CHANNEL_MOL:
				title = ResourceUtils.getString(context, "title_mol");
				break;
			case CHANNEL_ZEST:
				title = ResourceUtils.getString(context, "title_zest");
				break;
			case CHANNEL_MOL_GLOBAL:
				title = ResourceUtils.getString(context, "title_mol");
				break;
			case CHANNEL_MOL_WALLET:
				title = ResourceUtils.getString(context, "title_mol_wallet");
				break;
			case CHANNEL_PAYPAL:
				title = ResourceUtils.getString(context, "item_paypal");
				break;
			case CHANNEL_GP:
				title = ResourceUtils.getString(context, "title_gp");
				break;
			case CHANNEL_RIXTY:
				title = ResourceUtils.getString(context, "title_rixty");
				break;
			case CHANNEL_MYCARD:
				title = ResourceUtils.getString(context, "title_mycard");
				break;
			case CHANNEL_MYCARD_MEMBER:
				title = ResourceUtils.getString(context, "title_mycard_member");
				break;
			case CHANNEL_MYCARD_BILLING:
				title = ResourceUtils.getString(context, "title_mycard_billing");
				break;
			case CHANNEL_NGAN:
				title = ResourceUtils.getString(context, "title_ngan");
				break;
			case CHANNEL_YANDEX:
				title = ResourceUtils.getString(context, "title_yandex");
				break;
			case CHANNEL_EASY2PAY_TH:
				title = ResourceUtils.getString(context, "title_easy2pay");
				break;
			case CHANNEL_EASY2PAY_MY:
				title = ResourceUtils.getString(context, "title_easy2pay");
				break;
			case CHANNEL_VNPT_VNP:
				title = ResourceUtils.getString(context, "title_vnpt_vnp");
				break;
			case CHANNEL_VNPT_VMS:
				title = ResourceUtils.getString(context, "title_vnpt_vms");
				break;
			case CHANNEL_VNPT_FPT:
				title = ResourceUtils.getString(context, "title_vnpt_fpt");
				break;
			case CHANNEL_VNPT_VTT:
				title = ResourceUtils.getString(context, "title_vnpt_vtt");
				break;
			case CHANNEL_VNPT_MGC:
				title = ResourceUtils.getString(context, "title_vnpt_mgc");
				break;
			case CHANNEL_VNPT_ONC:
				title = ResourceUtils.getString(context, "title_vnpt_onc");
				break;
			case CHANNEL_INDOMOG_VOUCHER:
				title = ResourceUtils.getString(context, "title_indomog_voucher");
				break;
			case CHANNEL_INDOMOG_ACCOUNT:
				title = ResourceUtils.getString(context, "title_indomog_account");
				break;
			case CHANNEL_UPAY:
				title = ResourceUtils.getString(context, "title_upay");
				break;
			case CHANNEL_BOA:
				title = ResourceUtils.getString(context, "title_boa");
				break;

			// CHANNEL_CODA and CHANNEL_GLOBE fall through to the same title, although getIconRes
			// gives them separate icons.
			case CHANNEL_CODA:
			case CHANNEL_GLOBE:
				title = ResourceUtils.getString(context, "title_coda");
				break;
			case CHANNEL_CHERRY:
				title = ResourceUtils.getString(context, "title_cherry");
				break;
		}

		return title;

	}

	/**
	 * For Google Play the answer depends only on device state. Every other id counts as supported
	 * only if it has a registered fragment, so the MyCard ids return true and CHANNEL_PAYPAL
	 * returns false, even though PayPal has an icon and a title.
	 */
	public static boolean isSupported(Context context, int channelId) {

		if (channelId == CHANNEL_GP) {
			return DeviceUtils.isGooglePlayAvailable();
		}

		return FRAGMENT_CLASSES.indexOfKey(channelId) >= 0;
	}

	/**
	 * Returns 0 because nothing written to the parcel is a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * The field order here is the contract readFromParcel relies on, so a new field goes into both
	 * methods at the same position. Flags of 0 are passed to both nested writes.
	 */
	@Override
	public void writeToParcel(Parcel value, int flags) {
		value.writeInt(channelId);
		value.writeString(title);
		value.writeString(code);
		value.writeString(secret);
		value.writeString(detail);
		value.writeString(extra);
		value.writeParcelable(primaryChannel, 0);
		value.writeParcelable(secondaryChannel, 0);

	}
}
