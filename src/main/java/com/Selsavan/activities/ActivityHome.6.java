package com.selsavan.activities;

import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.control.CircularProgressControl;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.libusagemeter.MainUsageService;
import com.selsavan.libusagemeter.UsageMeter;
import com.selsavan.utils.FontHelper;
import com.selsavan.utils.PreferencesUtils;
import com.selsavan.utils.UsageMeterUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ActivityHome extends ActivityBase {

	/**
	 * The view may be absent from the layout, and in that case nothing happens.
	 */
	private void ShowDataUsageControls(boolean blnShow) {
		ViewGroup RelativeLayoutHome_data_usage_controls;
		RelativeLayoutHome_data_usage_controls = (ViewGroup) findViewById(R.id.RelativeLayoutHome_data_usage_controls);
		if (RelativeLayoutHome_data_usage_controls != null) {
			RelativeLayoutHome_data_usage_controls
					.setVisibility(blnShow ? View.VISIBLE : View.GONE);
		}
	}

	private void ShowFrameBreakDown(boolean blnShow) {
		ViewGroup LayoutFrameBreakDown;
		LayoutFrameBreakDown = (ViewGroup) findViewById(R.id.LayoutFrameBreakDown);
		if (LayoutFrameBreakDown != null) {
			LayoutFrameBreakDown
					.setVisibility(blnShow ? View.VISIBLE : View.GONE);
		}
	}

	private void ShowTrackAndDisclaimer(boolean blnShow) {
		ViewGroup v;
		v = (ViewGroup) findViewById(R.id.LinearLayoutTrackandDisclaimer);
		if (v != null) {
			v.setVisibility(blnShow ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The warning frame and the breakdown are shown in turn, never both.
	 */
	private void ShowWarningFrame(boolean blnShow) {
		ViewGroup LinearLayoutBreakDown;
		LinearLayoutBreakDown = (ViewGroup) findViewById(R.id.LinearLayoutBreakDown);
		ViewGroup LinearLayoutWarning;
		LinearLayoutWarning = (ViewGroup) findViewById(R.id.LinearLayoutWarning);

		if (LinearLayoutBreakDown != null) {
			LinearLayoutBreakDown
					.setVisibility(!blnShow ? View.VISIBLE : View.GONE);
		}

		if (LinearLayoutWarning != null) {
			LinearLayoutWarning
					.setVisibility(!blnShow ? View.GONE : View.VISIBLE);
		}
	}

	private void ShowWarningOrError(double lastErrorCode, String errorMessage) {

		Logger.i("ActivityHome", "ShowWarningOrError(" + lastErrorCode + ","
				+ errorMessage + ")");

		String strTittle = "";
		String strInformation = "";
		String strLink = "";
		String strLink2 = "";
		// GetLastErrorCode returns 0 for a null meter, an empty code or a non-numeric code, so all
		// of these show the "not activated" texts.
		if (lastErrorCode == 0) {
			strTittle = getResources().getString(
					R.string.error_app_not_activated_title);
			strInformation = getResources().getString(
					R.string.error_app_not_activated_information);
			strLink = getResources()
					.getString(R.string.error_app_not_activated_link);
		} else if ((lastErrorCode == 201.0) || (lastErrorCode == 201.1)
				|| (lastErrorCode == 201.2) || (lastErrorCode == 201.3)
				|| (lastErrorCode == 202.0) || (lastErrorCode == 205.1)
				|| (lastErrorCode == 205.2) || (lastErrorCode == 205.3)
				|| (lastErrorCode == 205.4) || (lastErrorCode == 205.5)
				|| (lastErrorCode == 905.0) || (lastErrorCode == 900.0)
				|| (lastErrorCode == 902.0)) {
			// Every ".0" in the filled title is removed, not only a trailing one. This includes
			// any ".0" inside the inserted message.
			strTittle = getResources().getString(R.string.tguard_error_message)
					.replace("{1}", errorMessage).replace(".0", "");
			strInformation = getResources().getString(
					R.string.error_mag_or_tguard_information);
			strLink = getResources().getString(
					R.string.error_mag_or_tguard_link1);
			strLink2 = getResources().getString(
					R.string.error_mag_or_tguard_link2);
		} else if ((lastErrorCode == 2000.0) || (lastErrorCode == 3000.0)
				|| (lastErrorCode == 3001.0) || (lastErrorCode == 3200.0)
				|| (lastErrorCode == 4000.0) || (lastErrorCode == 5010.0)
				|| (lastErrorCode == 5020.0) || (lastErrorCode == 5030.0)
				|| (lastErrorCode == 6000.0) || (lastErrorCode == 7000.0)
				|| (lastErrorCode == 7100.0) || (lastErrorCode == 7300.0)
				|| (lastErrorCode == 8800.0) || (lastErrorCode == 8900.0)
				|| (lastErrorCode == 9000.0)) {
			strTittle = getResources().getString(R.string.mag_error_message)
					.replace("{1}", errorMessage).replace(".0", "");
			strInformation = getResources().getString(
					R.string.error_mag_or_tguard_information);
			strLink = getResources().getString(
					R.string.error_mag_or_tguard_link1);
			strLink2 = getResources().getString(
					R.string.error_mag_or_tguard_link2);
		} else {
			strTittle = getResources().getString(
					R.string.error_unable_to_update_usage);
			strInformation = getResources().getString(
					R.string.error_unable_to_update_usage_information);
			strLink = getResources().getString(
					R.string.error_unable_to_update_usage_link);
		}
		TextView Textview_title_usage_warning;
		Textview_title_usage_warning = (TextView) findViewById(R.id.Textview_title_usage_warning);
		if (Textview_title_usage_warning != null) {
			FontHelper.setTextviewFont(Textview_title_usage_warning,
					getRobotoMediumFont());
			Textview_title_usage_warning.setText(strTittle);
		}

		TextView Textview_usage_warning_information;
		Textview_usage_warning_information = (TextView) findViewById(R.id.Textview_usage_warning_information);
		if (Textview_usage_warning_information != null) {
			FontHelper.setTextviewFont(Textview_usage_warning_information,
					getRobotoRegularFont());
			Textview_usage_warning_information.setText(strInformation);
		}

		// The retry link is enabled unless the counter check below turns it off.
		boolean CheckFailedAttempts = true;

		TextView Textview_usage_warning_link1;
		Textview_usage_warning_link1 = (TextView) findViewById(R.id.Textview_usage_warning_link1);
		if (Textview_usage_warning_link1 != null) {
			FontHelper.setTextviewFont(Textview_usage_warning_link1,
					getRobotoRegularFont());

			long tsPrev = PreferencesUtils
					.getManualSyncCheckTime(m_instance);
			int iCounter = PreferencesUtils
					.getManualSyncCounter(m_instance);
			Logger.d("ActivityHome", "Manual Sync Counter=" + iCounter);

			// after two manual syncs the link stays disabled for one day
			if (iCounter >= 2) {
				Calendar c = Calendar.getInstance();
				long tsNow = c.getTimeInMillis();
				long tsDiff = tsNow - tsPrev;

				// One day in milliseconds: 24 × 3,600 × 1,000 = 86,400,000. The check below
				// repeats the same product, so both must change together.
				long oneDay = (24 * (3600 * (long) 1000));

				// tsRemaining is first in milliseconds and becomes seconds after the division. If
				// more than a day has passed it is negative, and the countdown is skipped.
				long tsRemaining = oneDay - tsDiff;
				tsRemaining = tsRemaining / 1000;

				// This branch only logs the countdown. Whether the link is enabled is decided by
				// the comparison below.
				if (tsRemaining > 0) {
					// The larger units are taken from the full value before the modulos below. For
					// example, one hour after the last check gives 82,800 s, then 1,380 min, then
					// 23 h and 0 days. That prints "0 day(s), 23h 0m 0s".
					long tsMinute = tsRemaining / 60;
					long tsHours = tsMinute / 60;
					long tsDay = tsHours / 24;

					tsMinute = tsMinute % 60;
					tsHours = tsHours % 24;
					// tsRemaining is reused here for the leftover seconds, so it must come after
					// the minutes have been taken from it.
					tsRemaining = tsRemaining % 60;

					String strTime = tsDay + " day(s), " + tsHours + "h "
							+ tsMinute + "m " + tsRemaining + "s";
					Logger.i("ActivityHome", "Next manual sync allowed in " + strTime);
				}

				// Within a day of the stored check time, the retry link stays disabled. Once a
				// full day has passed, the counter is cleared to 0 and the link comes back on this
				// same call.
				if (tsDiff < (24 * (3600 * (long) 1000))) {
					CheckFailedAttempts = false;
				} else {
					Logger.i("ActivityHome", "Manual sync counter reseted after 24hours.");
					PreferencesUtils.setManualSyncCounter(m_instance, 0);
					CheckFailedAttempts = true;
				}
			} else {
				CheckFailedAttempts = true;
			}
			if (CheckFailedAttempts) {
				Textview_usage_warning_link1.setTextColor(ActivityUIHelper
						.getColor(m_instance,
								R.color.attLink));
				Textview_usage_warning_link1.setText(fromHtml(strLink));
				// Code 0 also covers a missing or unparsable code, so those cases get the
				// activation listener, not the retry one.
				if (lastErrorCode != 0) {
					Textview_usage_warning_link1
							.setOnClickListener(mOnClickTapHereToTryAgain);
				} else {
					Textview_usage_warning_link1
							.setOnClickListener(mOnClickTapHeretoActivatetheApp);
				}
			} else {
				// While a sync is running, the disabled link shows no text, not the "second
				// failed" notice.
				if (isSyncRunning()) {
					Textview_usage_warning_link1.setText("");
				} else {
					Textview_usage_warning_link1.setTextColor(ActivityUIHelper
							.getColor(m_instance,
									R.color.attDarkGray));
					Textview_usage_warning_link1
							.setText(getResources()
									.getString(
											R.string.error_after_the_second_failed));
				}
			}
		}

		TextView Textview_usage_warning_link2;
		Textview_usage_warning_link2 = (TextView) findViewById(R.id.Textview_usage_warning_link2);
		if (Textview_usage_warning_link2 != null) {
			// Only the two MAG/TGuard branches set a second link. Every other case hides this
			// view.
			if (!TextUtils.isEmpty(strLink2)) {
				FontHelper.setTextviewFont(Textview_usage_warning_link2,
						getRobotoRegularFont());
				Textview_usage_warning_link2.setVisibility(View.VISIBLE);
				Textview_usage_warning_link2.setText(fromHtml(strLink2));
				Textview_usage_warning_link2.setOnClickListener(mOnClickAttmail);
			} else {
				Textview_usage_warning_link2.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Callers cannot tell "no code" from a real code 0, since both return 0.
	 */
	private double GetLastErrorCode(UsageMeter usageMeter) {
		double result = 0;
		if (usageMeter != null) {
			String strErrorCode = usageMeter.GetOptionString(
					"responseErrorCode", "");

			if (!TextUtils.isEmpty(strErrorCode)) {
				try {
					result = Double.parseDouble(strErrorCode);
				} catch (Exception ex) {
					// a code that is not a number counts as 0
				}
			}
		}
		return result;
	}

	/**
	 * This returns an empty string for a null meter or a missing message.
	 */
	private String GetLastErrorMessage(UsageMeter usageMeter) {
		String errorMessage = "";
		if (usageMeter != null) {
			errorMessage = usageMeter.GetOptionString(
					"responseMessage", "");
		}
		return errorMessage;
	}

	private boolean IsTokenExpiredOrNotFound() {
		boolean result = true;
		String reason = "";
		if (MainUsageService.INSTANCE.getUsage() != null) {
			UsageMeter um = MainUsageService.INSTANCE.getUsage();

			String strToken = um.GetOptionString(
					"tGuardToken", "");
			String strRequestId = um.GetOptionString(
					"tGuardrequestId", "");
			reason = "ErrorCode="
					+ String.valueOf(GetLastErrorCode(um));
			// The result is false only when the meter exists, both token and request id are
			// non-empty, and the last code is not 5010. Each GetLastErrorCode call reads the
			// option again.
			if (TextUtils.isEmpty(strToken) || TextUtils.isEmpty(strRequestId)
					|| (GetLastErrorCode(um) == 5010)) {
				if (TextUtils.isEmpty(strToken)) {
					reason = "TGuardToken is empty";
				} else if (TextUtils.isEmpty(strRequestId)) {
					reason = "TGuard RequestID is empty";
				} else if (GetLastErrorCode(um) == 5010) {
					reason = "ErrorCode = 5010";
				}
			} else {
				result = false;
			}
			Logger.i("ActivityHome",
					"IsTokenExpiredOrNotFound()=" + result + ", reason:" + reason);
		} else {

			result = true;

			Logger
					.e("ActivityHome",
							"IsTokenExpiredOrNotFound()=true. MainUsageService or getUsage is null.");
		}

		return result;

	}

	private void setProgressText2ForMobileSharePlan(ViewGroup sharePlanView,
													ProgressItems items, int unit, UsageMeter usageMeter, int precisionNum,
													boolean isPlanOneyUp, long total, long usageDataBytes,
													long usg_device_OneUpShortcodeBytes, long mOneRollOverTotal,
													boolean rollOverFlag) {

		if (sharePlanView != null) {
			sharePlanView.setVisibility(View.VISIBLE);
		}

		TextView planDetails = (TextView) findViewById(R.id.textview_data_plan_used);

		if (isPlanOneyUp == false) {
			if (planDetails != null) {
				FontHelper.setTextviewFont(planDetails, getRobotoRegularFont());

				// Rollover strings go through fromHtml with LinkMovementMethod so that links in
				// them can be tapped. The non-rollover strings are set as plain text.
				if (rollOverFlag == true) {
					String planUsed = getResources().getString(
							R.string.usage_used_of_rollover);
					if (unit != 0) {
						planUsed = getResources().getString(
								R.string.usage_left_of_rollover);
						// In "left" mode, {1} becomes the remaining amount. For example, a total
						// of 5,000 with 2,000 used shows 3,000.
						mOneRollOverTotal = total - mOneRollOverTotal;
					}
					long totalplandata = 0;
					totalplandata = usageMeter.GetOptionInt(
							"planDetailsPlanSize", 0);
					String ms = UsageMeterUtils.bytesToReadableWithoutUnitsxDigits(mOneRollOverTotal,precisionNum);

                    String caltotal = UsageMeterUtils.bytesToReadableWithUnitsxDigits(
                            total, precisionNum);
					String totalplan=UsageMeterUtils.bytesToReadableWithUnitsxDigits(
									total - totalplandata, precisionNum);

					String strMsMb = planUsed.replace("{1}", ms).replace("{2}",
							caltotal);
					strMsMb = strMsMb.replace("{3}", totalplan);
					planDetails.setText(fromHtml(strMsMb));

					planDetails.setMovementMethod(LinkMovementMethod
							.getInstance());
				} else {
					String planUsed = getResources().getString(
							R.string.usage_of_used);

					if (unit != 0) {
						planUsed = getResources().getString(
								R.string.usage_of_left);
						// Short-code bytes are added before subtracting from the total, so "left"
						// accounts for both. With a total of 2,000, 500 used and 100 short-code,
						// it shows 1,400.
						usageDataBytes += usg_device_OneUpShortcodeBytes;
						usageDataBytes = total - usageDataBytes;
					} else {
						usageDataBytes += usg_device_OneUpShortcodeBytes;
					}
					String strMbs = planUsed.replace("{1}",
							UsageMeterUtils.bytesToReadableWithoutUnitsxDigits(
									usageDataBytes, precisionNum));
					strMbs = strMbs.replace("{2}", UsageMeterUtils
							.bytesToReadableWithUnits(total,
									precisionNum));
					planDetails.setText(strMbs);
				}
			}

			String progressText2 = getResources().getString(
					R.string.usage_of_data_used);

			if (unit != 0) {
				progressText2 = getResources().getString(
						R.string.usage_of_date_left);
			}
			items.setProgressText2Color(ActivityUIHelper.getColor(
					m_instance,
					R.color.progresstext1));

			items.setProgressText2(progressText2);
		} else {
			if (planDetails != null) {
				FontHelper.setTextviewFont(planDetails, getRobotoRegularFont());

				if (rollOverFlag == true) {
					String planUsed = getResources().getString(
							R.string.usage_used_of_rollover_overage);
					long totalplandata = 0;
					totalplandata = usageMeter.GetOptionInt(
							"planDetailsPlanSize", 0);

					String ms = UsageMeterUtils.bytesToReadableWithoutUnitsxDigits(mOneRollOverTotal,precisionNum);

					String caltotal = UsageMeterUtils.bytesToReadableWithUnitsxDigits(
							total, precisionNum);
					String totalplan=UsageMeterUtils.bytesToReadableWithUnitsxDigits(
							total - totalplandata, precisionNum);

					String strMsMb = planUsed.replace("{1}", ms).replace("{2}",
							caltotal);

                    // {3} is the sum of the two circular progress values, shown as a plain number
                    // and not as bytes.
                    String strCld = String
                            .valueOf(items
                                    .getProgressCircularMyDevice()
                                    + items
                                    .getProgressCircularOtherDevice());

					strMsMb = strMsMb.replace("{3}", strCld);
					strMsMb = strMsMb.replace("{4}", totalplan);
					planDetails.setText(fromHtml(strMsMb));

					planDetails.setMovementMethod(LinkMovementMethod
							.getInstance());
				} else {
					String planUsed = getResources().getString(
							R.string.usage_used_with_overage);
					long balance = usageDataBytes + usg_device_OneUpShortcodeBytes;
					planUsed = planUsed
							.replace(
									"{1}",
									UsageMeterUtils
											.bytesToReadableWithoutUnitsxDigits(
													balance,
													precisionNum));
					planUsed = planUsed.replace("{2}", UsageMeterUtils
							.bytesToReadableWithUnits(total,
									precisionNum));
					planUsed = planUsed
							.replace(
									"{3}",
									String.valueOf(items
											.getProgressCircularMyDevice()
											+ items
													.getProgressCircularOtherDevice()));

					planDetails.setText(planUsed);

				}
			}
			// In this mode the second progress text is cleared instead of labelled.
			items.setProgressText2("");
		}
	}

	private void setProgressText2ForDomesticOrPrePaidPlan(
			ViewGroup sharePlanView, ProgressItems items, int unit,
			UsageMeter usageMeter, int precisionNum, boolean isPlanOneyUp,
			long usageDataBytes, long total,
			boolean rollOverFlag) {

		if (sharePlanView != null) {
			sharePlanView.setVisibility(View.VISIBLE);
		}

		TextView planDetails = (TextView) findViewById(R.id.textview_data_plan_used);

		if (isPlanOneyUp == false) {
			if (planDetails != null) {
				FontHelper.setTextviewFont(planDetails, getRobotoRegularFont());

				if (rollOverFlag == true) {
					String planUsed = getResources().getString(
							R.string.usage_used_of_rollover);
					long totalplandata = 0;

					totalplandata = usageMeter.GetOptionInt(
							"planDetailsPlanSize", 0);
					String caltotal = UsageMeterUtils.bytesToReadableWithUnitsxDigits(
							total, precisionNum);
					String totalplan=UsageMeterUtils.bytesToReadableWithUnitsxDigits(
							total - totalplandata, precisionNum);

					// In overage the amount is always the used figure. The "left" wording and
					// subtraction apply only outside overage.
					if (items.getProgressctrl() != CircularProgressControl.CONTROL.TYPE_OVERAGE) {
						if(unit != 0){
							planUsed = getResources().getString(R.string.usage_left_of_rollover);
							usageDataBytes = total - usageDataBytes;
						}
						String ms = UsageMeterUtils
								.bytesToReadableWithoutUnitsxDigits(
										usageDataBytes, precisionNum);
						String strMsMb = planUsed.replace("{1}", ms)
								.replace("{2}", caltotal);
						strMsMb = strMsMb.replace("{3}", totalplan);
						planDetails.setText(fromHtml(strMsMb));

					} else {
						String ms = UsageMeterUtils
								.bytesToReadableWithoutUnitsxDigits(
										usageDataBytes, precisionNum);
						String cld = String.valueOf(items
								.getProgressCircularMyDevice());
						String strMsMb = getResources().getString(
								R.string.usage_used_of_rollover_overage)
								.replace("{1}", ms).replace(
								"{2}", caltotal);
						strMsMb = strMsMb.replace("{3}", cld);
						strMsMb = strMsMb.replace("{4}", totalplan);

						planDetails.setText(fromHtml(strMsMb));
					}

					planDetails.setMovementMethod(LinkMovementMethod
							.getInstance());
				} else {
					String planUsed = getResources().getString(
							R.string.usage_of_used);
					if (items.getProgressctrl() != CircularProgressControl.CONTROL.TYPE_OVERAGE) {

						if (unit != 0) {
							planUsed = getResources().getString(
									R.string.usage_of_left);
							usageDataBytes = total - usageDataBytes;
						}
						String ds = UsageMeterUtils.bytesToReadableWithoutUnitsxDigits(usageDataBytes,precisionNum);

                        String strMbs = planUsed.replace("{1}", ds);
                        strMbs = strMbs.replace("{2}", UsageMeterUtils
                                .bytesToReadableWithUnitsxDigits(total,
                                        precisionNum));

						planDetails.setText(strMbs);
					} else {
						String cld = String
								.valueOf(items
										.getProgressCircularMyDevice());
						String strMb1 = getResources().getString(
								R.string.usage_used_with_overage).replace("{1}",
								UsageMeterUtils.bytesToReadableWithoutUnitsxDigits(
										usageDataBytes, precisionNum));
						strMb1 = strMb1.replace("{2}", UsageMeterUtils
								.bytesToReadableWithUnits(total,
										precisionNum));
						strMb1 = strMb1.replace("{3}", cld);
						planDetails.setText(strMb1);
					}
				}
			}

			// The progress label follows the same overage split as the plan text above: in overage
			// it is cleared.
			if (items.getProgressctrl() != CircularProgressControl.CONTROL.TYPE_OVERAGE) {
				String progressText2 = getResources().getString(
						R.string.usage_of_data_used);
				if (unit != 0) {
					progressText2 = getResources().getString(
							R.string.usage_of_date_left);
				}
				items.setProgressText2Color(ActivityUIHelper.getColor(
						m_instance,
						R.color.progresstext1));
				items.setProgressText2(progressText2);
			} else {
				items.setProgressText2("");
			}

		} else {
			if (planDetails != null) {
				FontHelper.setTextviewFont(planDetails, getRobotoRegularFont());

				if (items.getProgressctrl() != CircularProgressControl.CONTROL.TYPE_OVERAGE) {
					String planUsed = getResources().getString(
							R.string.usage_of_used);

					if (unit != 0) {
						planUsed = getResources().getString(
								R.string.usage_of_left);
						// Here the share plan's short-code bytes are not part of the subtraction,
						// only the usage bytes.
						usageDataBytes = total - usageDataBytes;
					}
					String ms = UsageMeterUtils
							.bytesToReadableWithoutUnitsxDigits(
									usageDataBytes, precisionNum);
					String caltotal = UsageMeterUtils.bytesToReadableWithUnitsxDigits(
							total, precisionNum);

					String strMsMb = planUsed.replace("{1}", ms).replace(
							"{2}", caltotal);

					planDetails.setText(strMsMb);
				} else {
					String planUsed = getResources().getString(
							R.string.usage_used);
					String ms = UsageMeterUtils
							.bytesToReadableWithoutUnitsxDigits(
									usageDataBytes, precisionNum);
					String strMbsMb = planUsed.replace("{1}", ms);
					planDetails.setText(strMbsMb);
				}
			}

			String progressText2 = getResources().getString(
					R.string.usage_of_data_used);
			if (unit != 0) {
				progressText2 = getResources().getString(
						R.string.usage_of_date_left);
			}
			items.setProgressText2Color(ActivityUIHelper.getColor(
					m_instance,
					R.color.progresstext1));
			items.setProgressText2(progressText2);
		}

	}

	private void setProgressText2ForUnlimitedOrLocalUsage(ProgressItems items,
			boolean isUnlimited, boolean isLocalUsage, boolean displayMinimumPrecision, long total) {

		String progressText2 = "";

		// The unlimited label is shown whenever usage is not local, even if the plan is not
		// unlimited.
		if (!isLocalUsage || isUnlimited) {
			progressText2 = getResources().getString(
					R.string.usage_label_unlimited_plan);
		} else {
			progressText2 = getResources().getString(
					R.string.usage_label_local_usage);

			if (displayMinimumPrecision) {
				// unit 2: the total is shown in MB
				if (UsageMeterUtils.getUnit(total) == 2) {
					progressText2 = getResources().getString(
							R.string.usage_label_local_usage_mb);
				}
			}

			// The days-left line is hidden only in the local-usage case.
			TextView daysLeftText = (TextView) findViewById(R.id.textviewDaysLeft);
			if (daysLeftText != null) {
				daysLeftText.setVisibility(View.GONE);
			}

		}
		items.setProgressText2(progressText2);

	}

	private void DisplayPlanName(UsageMeter usageMeter, boolean isSynchronized,
			int planIndex, boolean isUnlimited, boolean larger, long total,
			boolean IsRolloverLogic, String planNameUsageSummary) {
		String Name = "";

		String dataPlanName = "";
		dataPlanName = usageMeter.GetOptionString(
				"planDetailsDescription", "");

		boolean PlanDetailsRequested;
		PlanDetailsRequested = usageMeter.GetOptionBool(
				"planDetailsRequested", false);

		Logger.i("ActivityHome", "planDetails name: [" + dataPlanName
				+ "], IsRolloverLogic=" + String.valueOf(IsRolloverLogic)
				+ ", Synchronized=" + String.valueOf(isSynchronized)
				+ ", Plan Details Requested="
				+ String.valueOf(PlanDetailsRequested));

		TextView PlanNameView;

		// Under rollover logic the plan description is shown as it stands, even when it is empty.
		if (!IsRolloverLogic) {
			PlanNameView = (TextView) findViewById(R.id.textviewDataPlanName);
			if (PlanNameView != null) {
				if (isSynchronized == true) {
					String accountType = usageMeter
							.GetOptionString(
									"accountType",
									"");
					String CacheAccountSubType = usageMeter
							.GetOptionString(
									"accountSubType",
									"");

					if (isUnlimited) {
						Name = getString(R.string.mobile_data_plan_unlimited);
					} else {
						// Accounts with subtype "U" and type "B" get their own plan name, which
						// skips the plan-type switch and the details override below.
						if (CacheAccountSubType.equals("U")
								&& accountType.equals("B")) {
							Name = getString(R.string.mobile_cou_data_plan).replace(
										"{0}",UsageMeterUtils.bytesToReadableStartSuffixe(total,true,planIndex));
						} else {

							int i = usageMeter.GetPlanType(planIndex);
							switch (i) {
							case 1:
								Name = getString(R.string.mobile_data_connect_plan);
								break;
							case 2:
								Name = getString(R.string.domestic_voice_and_data_gb);
								break;
							case 3:
								Name = getString(R.string.domestic_voice_and_data_mb);
								break;
							case 4:
								Name = getString(R.string.mobile_data_connect_pass_plan);
								break;
							default:
								Name = getString(R.string.mobile_data_plan);
								break;
							}

							// The share-plan name replaces whatever the plan type chose.
							if (larger) {
								Name = getString(R.string.mobile_share_plan);
							}
							// With a total of 0 or less, the name falls back to the generic one,
							// which has no size placeholder.
							if (total > 0) {
								Name = Name.replace(
												"{1}",UsageMeterUtils.bytesToReadableStartSuffixe(total,true,planIndex));
							} else {
								Name = getString(R.string.mobile_data_plan);
							}

							// When plan details were requested, the description wins. Otherwise
							// the usage-summary name is used if it is non-empty, and if both are
							// empty the name built above stays.
							if (PlanDetailsRequested) {
								if (!TextUtils.isEmpty(dataPlanName)) {
									Logger.i("ActivityHome", "Uses plan details name: ["
											+ dataPlanName + "]");
									Name = dataPlanName;
								} else {
									Logger.i("ActivityHome", "Uses usage plan name: ["
											+ planNameUsageSummary + "]");
									if (!TextUtils.isEmpty(planNameUsageSummary)) {
										Name = planNameUsageSummary;
									}
								}
							}

						}
					}
				} else {
					Name = getString(R.string.mobile_data_plan);
				}
			}
		} else {
			PlanNameView = (TextView) findViewById(R.id.textviewDataPlanName);
			Name = dataPlanName;
		}

		// In the non-rollover branch the name is built only when the view exists, so a missing
		// view leaves nothing to set.
		if (PlanNameView != null) {
			Logger.i("ActivityHome", "Display plan name: [" + Name + "]");
			PlanNameView.setText(Name);
			FontHelper.setTextviewFont(PlanNameView, getRobotoMediumFont());
		}

	}

	/**
	 * planDetailsLeftDays is formatted as a Date, so it is read as a time in epoch milliseconds.
	 * It is also what the day count is derived from.
	 */
	private void DisplayRemainingDays(long planDetailsLeftDays, boolean isSynchronized, boolean isPrepaid, long planDetailsExpiration) {
		TextView textviewDaysLeft = (TextView) findViewById(R.id.textviewDaysLeft);
		if (textviewDaysLeft != null) {
			String usage_based_plan_days_left = "";
			String plan_server_local_time;
			// With a value of 0 or less, or when neither synchronized nor prepaid, the view is
			// still made visible but with empty text.
			if (planDetailsLeftDays > 0) {
				// The synchronized wording takes precedence over the prepaid wording.
				if (isSynchronized == true) {
					long curDays = UsageMeterUtils.getRemainingDays(planDetailsLeftDays, 0, true);

					// One day or fewer, including 0, uses the singular string.
					if (curDays > 1) {
						usage_based_plan_days_left = getResources().getString(R.string.multipleDaysLeft);
					} else {
						usage_based_plan_days_left = getResources().getString(R.string.singleDayLeft);
					}
					usage_based_plan_days_left = usage_based_plan_days_left.replace("{1}", String.valueOf(curDays));

					// Cycle End Date
					plan_server_local_time = getResources().getString(R.string.nextbillcyclestartson);

					Date futureDate = new Date(planDetailsLeftDays);
					// Locale.US keeps month abbreviations in English. The dot is literal, so the
					// output looks like "Jan. 5".
					SimpleDateFormat sdf = new SimpleDateFormat("MMM. d", Locale.US);

					String date = sdf.format(futureDate);

					plan_server_local_time = plan_server_local_time.replace("{3}", date);

					usage_based_plan_days_left = usage_based_plan_days_left.replace("{2}", plan_server_local_time);
				} else if (isPrepaid == true) {
					long curDays = UsageMeterUtils.getRemainingDays(planDetailsLeftDays, 0, true);

					plan_server_local_time = getResources().getString(R.string.prepaid_current_plan_ends);
					// planDetailsExpiration only chooses between the two wordings. Its value is
					// not displayed.
					if (planDetailsExpiration > 0) {
						plan_server_local_time = getResources().getString(R.string.prepaid_current_plans_ends);
					}
					Date futureDate = new Date(planDetailsLeftDays);
					SimpleDateFormat sdf = new SimpleDateFormat("MMM. d", Locale.US);

					String date = sdf.format(futureDate);

					plan_server_local_time = plan_server_local_time.replace("{1}", date);

					if (curDays > 1) {
						usage_based_plan_days_left = getResources().getString(R.string.prepaid_multipleDaysLeft);
					} else {
						usage_based_plan_days_left = getResources().getString(R.string.prepaid_singleDayLeft);
					}

					usage_based_plan_days_left = usage_based_plan_days_left.replace("{1}", String.valueOf(curDays));

					usage_based_plan_days_left = usage_based_plan_days_left.replace("{2}", plan_server_local_time);
				}
			}
			textviewDaysLeft.setVisibility(View.VISIBLE);
			textviewDaysLeft.setText(usage_based_plan_days_left);
			FontHelper.setTextviewFont(textviewDaysLeft, getRobotoRegularFont());
		}

	}
}
