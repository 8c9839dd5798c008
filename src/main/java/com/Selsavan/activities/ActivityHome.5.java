package com.selsavan.activities;

import android.annotation.SuppressLint;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.control.CircleView;
import com.selsavan.control.CircularProgressBar;
import com.selsavan.control.CircularProgressControl;
import com.selsavan.libcommon.log.Logger;
import com.selsavan.libcommon.utils.NetworkUtils;
import com.selsavan.libusagemeter.UsageMeter;
import com.selsavan.libusagemeter.UsagePlan;
import com.selsavan.utils.ActivationUtils;
import com.selsavan.utils.FontHelper;
import com.selsavan.utils.PreferencesUtils;
import com.selsavan.utils.UsageMeterUtils;
import java.util.Date;

public class ActivityHome extends ActivityBase {
	private ActivityHome m_activity;
	private CircularProgressBar m_CircularProgress = null;
	private int m_CirProgressKind = 0;
	private SwitchCompat m_Switch_alarm_usage = null;


	/**
	 * Suppresses the default-locale warning for the String.format used in the Mobile Share log
	 * line.
	 */
	@SuppressLint("DefaultLocale")
	private void DisplayUsageMeter(UsageMeter meter) {
		if (meter == null) {
			return;
		}

		final UsagePlan plan = meter.GetOrCreatePlan(1);
		UsagePlan planGlobal = meter.GetOrCreatePlan(2);

		boolean isSync = true;
		if (!meter.isSync()) {
			// An unsynced meter still counts as synced when the plan carries a non-zero allotment.
			isSync = (plan != null) && (plan.getAlloted() != 0);
		}

		long allotedAmount = 0;
		if ((plan != null)
				&& (plan.getAlloted() != 0)) {
			allotedAmount = plan.getAlloted();
		}
		long usedDomesticTotal = 0;
		long usedDomesticShared = 0;
		boolean SharedIndicator = false;
		boolean showRoamingUsageandRemaining = false;
		boolean unlimitedPlan = false;
		boolean localUsage = true;
		boolean PrePaid = false;
		boolean MobileShare = false;

		if ((isSync && (ActivityUIHelper.INSTANCE.IsSimActivated(m_activity) || com.selsavan.utils.NetworkUtils.isAirPlaneMode(m_instance)))) {

			// The allotment sign encodes the plan kind: negative is unlimited, zero is local-only
			// counting, positive is a metered plan. So localUsage ends true only for an allotment
			// of exactly 0, because the unlimited case below resets it.
			localUsage = plan.getAlloted() <= 0;
			PrePaid = plan.isPrepaid();
			showRoamingUsageandRemaining = !PrePaid;
			if (plan.getAlloted() < 0) {
				unlimitedPlan = true;
				localUsage = false;
			}

			String sharedDataIndicator = meter.GetOptionString("sharedDataIndicator", "");
			Logger.i("ActivityHome", "shared Data Indicator = [" + sharedDataIndicator + "]");

			if (TextUtils.isEmpty(sharedDataIndicator) == false) {
				// Only P or S, in any case, marks shared data. Any other non-empty value leaves it
				// false and also skips the Mobile Share check below.
				if (sharedDataIndicator.equalsIgnoreCase("P") || sharedDataIndicator.equalsIgnoreCase("S")) {
					SharedIndicator = true;
				}
			} else if (!PrePaid && !unlimitedPlan) {
				// Without a shared indicator, shared usage or a Mobile Share plan name marks a Mobile Share plan
				if (plan.getUsedShared() > 0 || plan.Name.startsWith("MOBILESHR")) {
					MobileShare = true;
				}
			}

			if (IsMobileSharePlan(isSync, PrePaid, SharedIndicator, localUsage)) {
				// IsMobileSharePlan can turn MobileShare on, but never for an unlimited plan.
				if (!unlimitedPlan) {
					MobileShare = true;
				}
			}
		}

		Logger.i("ActivityHome", "isSync=" + isSync);
		Logger.i("ActivityHome", "LocalUsage=" + localUsage);
		Logger.i("ActivityHome", "UnlimitedPlan=" + unlimitedPlan);
		Logger.i("ActivityHome", "MobileShare=" + MobileShare);
		Logger.i("ActivityHome", "PrePaid=" + PrePaid);
		Logger.i("ActivityHome", "Alloted=" + allotedAmount);

		// Clears the screen before the branches below set visibilities, so no state leaks from a
		// previous meter.
		resetToHome();

		// Display the last meter update
		final long m_LastSyncDate;
		final long lastSync = meter.GetLastSync();
		// With no recorded sync (0 or negative), the current time is shown instead.
		if (lastSync <= 0) {
			m_LastSyncDate = new Date().getTime();
		} else {
			m_LastSyncDate = lastSync;
		}
		String lastSyncTimeStampToString = ActivityUIHelper.INSTANCE.getLastSyncTimeStampToString(m_activity, m_LastSyncDate, true);

		// Holds the plan allotment, not usage. It is negative for unlimited plans.
		final long m_TotalUsedDomestic = plan.getAlloted();
		// Device usage is the synced amount plus usage counted locally since the last sync.
		usedDomesticTotal = plan.getUsedSync() + plan.getUsedLocal();
		usedDomesticShared = plan.getUsedShared();
		boolean roaming = NetworkUtils.isRoaming(m_instance);
		long usedGlobalTotal = 0;
		if (roaming) {
			// Global usage is read only while roaming and stays 0 otherwise.
			usedGlobalTotal = planGlobal.GetUsedTotal();
		}
		// The display unit is chosen from the allotment, so used and remaining share one unit.
		final int unit = UsageMeterUtils.getUnit(m_TotalUsedDomestic);

		final long m_NextCycleDate;
		if (plan.getEndDate() == null) {
			m_NextCycleDate = 0;
		} else {
			m_NextCycleDate = plan.getEndDate().getTime();
		}

		final long m_StackedDataDate;
		if (plan.getStartDate() == null) {
			m_StackedDataDate = 0;
		} else {
			m_StackedDataDate = plan.getStartDate().getTime();
		}

		// Plan Name
		String PlanName = plan.Name;
		Logger.i("ActivityHome", "Usage plan name: [" + PlanName + "]");

		long EventDate = 0;
		// Set the next cycle date
		ActivityUIHelper.INSTANCE.setNextCycleDate(m_NextCycleDate);
		if (meter.GetOptionInt("eventThroughDate", 0) > 0) {
			EventDate = meter.GetOptionInt("eventThroughDate", 0);
		}

		String AccountType = meter.GetOptionString("accountType", "");
		String AccountSubType = meter.GetOptionString("accountSubType", "");
		boolean rolloverAmount = meter.GetOptionBool("planDetailsDisplayRollover", false);
		double TotalErrorCode = GetLastErrorCode(meter);
		String agent_sync_reason = GetLastErrorMessage(meter);
		boolean IsTokenExpired = IsTokenExpiredOrNotFound();
		boolean displaySuccess = true;

		boolean blGoPhoneDetected = ActivityUIHelper.INSTANCE.IsGoPhoneDetected();
		// An error is shown only when the plan type checked by IsGoPhoneDetected is not detected,
		// and an expired token alone never shows one; a non-zero error code is needed. A clean
		// result with a valid token resets the manual sync counter.
		if (!blGoPhoneDetected && (!IsTokenExpired || (IsTokenExpired && TotalErrorCode != 0))) {
			if (TotalErrorCode != 0) {
				Logger.i("ActivityHome", "Display Error: tGuard Error " + TotalErrorCode + ", " + agent_sync_reason);
				ShowWarningOrError(TotalErrorCode, meter.GetOptionString("responseErrorCode", ""));
				displaySuccess = false;
			} else {
				Logger.i("ActivityHome", "No error, manual sync counter set to 0.");
				PreferencesUtils.setManualSyncCounter(m_instance, 0);
			}
		}

		if (displaySuccess) {
			ShowWarningFrame(false);
			ShowTrackAndDisclaimer(true);
		} else {
			ShowTrackAndDisclaimer(false);
			ShowWarningFrame(true);
		}

		boolean isUnlimitedPlanNoShared = false;
		if (unlimitedPlan && (usedDomesticShared <= 0)) {
			isUnlimitedPlanNoShared = true;
		}
		DisplayPlanName(meter, isSync, unit, isUnlimitedPlanNoShared, MobileShare, m_TotalUsedDomestic, rolloverAmount, PlanName);
		// Stacked sessions are passed only for prepaid plans.
		DisplayRemainingDays(m_NextCycleDate, showRoamingUsageandRemaining, PrePaid, PrePaid ? plan.getStackedSessions() : 0);

		ProgressItems progressItems = new ProgressItems();

		TypedValue outValue = new TypedValue();
		// The ratio is read as a float dimension resource; the overage branches override it.
		m_instance.getResources().getValue(R.dimen.ratioProgressBar, outValue, true);
		float ratioProgressBar = outValue.getFloat();
		progressItems.setRatio(ratioProgressBar);

		progressItems.setIsSync(isSync);
		progressItems.setProgressctrl(CircularProgressControl.CONTROL.TYPE_USAGE);
		ShowDataUsageControls(true);
		ViewGroup alarmgroup = (ViewGroup) findViewById(R.id.LinearLayoutAlarm);
		if (alarmgroup != null) {
			alarmgroup.setVisibility(View.VISIBLE);
		}
		EnableRadios(true);
		EnableSwitchAlarm(true);

		ViewGroup layoutUsageInfo = (ViewGroup) findViewById(R.id.RelativeLayout_usage_information);
		CircleView circleGraphUsage = (CircleView) findViewById(R.id.imageview_graph_usage);
		TextView textviewTitleUsage = (TextView) findViewById(R.id.Textview_titleusage_information);
		TextView textviewUsageInfo = (TextView) findViewById(R.id.Textview_usage_information);
		ViewGroup rlayoutViewDevices = (ViewGroup) findViewById(R.id.RelativeLayoutViewDevices);

		ViewGroup layoutDataDaysLeft = (ViewGroup) findViewById(R.id.Layout_data_usage_DaysLeft);
		ViewGroup layoutDataPlanUsed = (ViewGroup) findViewById(R.id.Layout_data_usage_plan_used);

		TextView textviewWifiInfo = (TextView) findViewById(R.id.textviewWiFiInformation);

		// default visibilities
		if (layoutDataDaysLeft != null) {
			layoutDataDaysLeft.setVisibility(View.VISIBLE);
		}
		if (textviewWifiInfo != null) {
			textviewWifiInfo.setVisibility(View.GONE);
		}

		long otherDevicesUsed = 0;
		long totalSharedUsed = 0;
		int myDeviceUsedPercent = 0;
		int otherDevicesUsedPercent = 0;
		// Also computed for unlimited plans with shared usage, because the unlimited branch below
		// reuses otherDevicesUsed and totalSharedUsed.
		if (MobileShare || (unlimitedPlan && usedDomesticShared > 0)) {
			totalSharedUsed = usedDomesticShared + plan.getUsedLocal();
			// Same as shared minus synced usage, because local usage appears in both totals. With
			// shared 3 GB, local 0.5 GB and synced 1 GB, the total is 3.5 GB, this device used 1.5
			// GB and others 2 GB. A negative result is clamped to 0.
			otherDevicesUsed = totalSharedUsed - usedDomesticTotal;
			if (otherDevicesUsed < 0) otherDevicesUsed = 0;

			// Percentages are of the allotment. With 10 GB allotted, 2 GB by others is 20% and 1.5
			// GB by this device is 15%.
			otherDevicesUsedPercent = (int) Math.round((otherDevicesUsed * 100.0) / m_TotalUsedDomestic);
			myDeviceUsedPercent = (int) Math.round((usedDomesticTotal * 100.0) / m_TotalUsedDomestic);
		}

		if (MobileShare) {
			if (layoutUsageInfo != null) {
				layoutUsageInfo.setVisibility(View.VISIBLE);
			}
			if (textviewUsageInfo != null) {
				textviewUsageInfo.setVisibility(View.VISIBLE);
			}
			if (rlayoutViewDevices != null) {
				rlayoutViewDevices.setVisibility(View.VISIBLE);
			}

			String devicesUsed = String.format("Mobile Share plan : My device: %d %%, Other device(s): %d %% ", myDeviceUsedPercent, otherDevicesUsedPercent);
			// Shared plus local at or above the allotment is logged as overage; display is decided
			// separately below.
			if (usedDomesticShared + plan.getUsedLocal() < m_TotalUsedDomestic) {
				Logger.i("ActivityHome", devicesUsed);
			} else {
				Logger.e("ActivityHome", devicesUsed + "  Overage.");
			}

			progressItems.setProgressCircularMyDevice(myDeviceUsedPercent);
			progressItems.setProgressCircularOtherDevice(otherDevicesUsedPercent);

			String strUsageInfo = m_instance.getResources().getString(R.string.youdwontexceedyourdataplan);

			long date = 0;
			// A positive eventThroughDate replaces the last-sync stamp in the Mobile Share
			// breakdown.
			if (EventDate > 0) {
				date = EventDate;
				lastSyncTimeStampToString = ActivityUIHelper.INSTANCE.getLastSyncTimeStampToString(m_activity, date, true);
			}

			int TitleText = R.string.youreontrack;
			// On track requires shared usage alone, and shared plus local usage, both to stay
			// below the allotment.
			if ((usedDomesticShared + 0) < m_TotalUsedDomestic && (usedDomesticShared + plan.getUsedLocal()) < m_TotalUsedDomestic) {

				progressItems.setProgressctrl(CircularProgressControl.CONTROL.TYPE_SHARED_USAGE);
				if (circleGraphUsage != null) {
					circleGraphUsage.setImageDrawable(R.drawable.on_track_full);
				}

				// Still under the allotment but IsUsageExceedPlan reports an overrun for the
				// cycle, so the caution state is shown.
				if ((m_TotalUsedDomestic > 0) && (m_TotalUsedDomestic > usedDomesticTotal)
						&& IsUsageExceedPlan(m_NextCycleDate, usedDomesticShared + plan.getUsedLocal(), m_TotalUsedDomestic)) {
					TitleText = R.string.yourenotontrack;
					strUsageInfo = getString(R.string.youexceedyourdataplan);
					if (circleGraphUsage != null) {
						circleGraphUsage.setImageDrawable(R.drawable.caution_full);
					}
				}
				if (m_CircularProgress != null) {
					m_CircularProgress.SetIgnoreTouchDown(false);
				}

				// display mobile share data usage
				setProgressText2ForMobileSharePlan(layoutDataPlanUsed, progressItems, m_CirProgressKind, meter, unit, false,
						m_TotalUsedDomestic, usedDomesticShared, plan.getUsedLocal(), plan.getUsedShared() + plan.getUsedLocal(), rolloverAmount);

				if (textviewUsageInfo != null) {
					textviewUsageInfo.setText(strUsageInfo);
				}
				displaySuccess = true;
			} else {
				// The overage layout uses a fixed 0.94 ratio instead of the resource ratio. The
				// kind is reset to 0 and stays in the field for later calls. Usage controls and
				// the alarm are hidden, and touch on the progress bar is ignored.
				Double newRatio = 0.94;
				float floatRatio = (float) newRatio.doubleValue();
				progressItems.setRatio(floatRatio);
				m_CirProgressKind = 0;
				progressItems.setProgressCircularMyDevice(myDeviceUsedPercent);
				progressItems.setProgressCircularOtherDevice(otherDevicesUsedPercent);
				progressItems.setProgressctrl(CircularProgressControl.CONTROL.TYPE_SHARED_USAGE);
				progressItems.setProgressOverageText(m_instance.getResources().getString(R.string.usage_label_overage));
				progressItems.setProgressTextColor(ActivityUIHelper.getColor(m_instance, R.color.progresstext1));
				if (circleGraphUsage != null) {
					circleGraphUsage.setImageDrawable(R.drawable.overage_full);
				}

				displaySuccess = false;
				ShowDataUsageControls(false);
				if (alarmgroup != null) {
					alarmgroup.setVisibility(View.GONE);
				}

				// display mobile share overage data usage
				setProgressText2ForMobileSharePlan(layoutDataPlanUsed, progressItems, m_CirProgressKind, meter, unit, true, m_TotalUsedDomestic,
						usedDomesticShared, plan.getUsedLocal(), plan.getUsedShared() + plan.getUsedLocal(), rolloverAmount);

				if (m_CircularProgress != null) {
					m_CircularProgress.SetIgnoreTouchDown(true);
				}
				textviewUsageInfo.setText(fromHtml(getString(R.string.learn_more_about_data_plans)));
				textviewUsageInfo.setMovementMethod(LinkMovementMethod.getInstance());
				TitleText = R.string.youreinoverage;
			}
			if (textviewTitleUsage != null) {
				textviewTitleUsage.setText(m_instance.getResources().getString(TitleText));
			}
			DisplayMobileShareUsageBreakDown(plan, unit, usedDomesticTotal, m_TotalUsedDomestic, usedDomesticShared, plan.getUsedLocal(),
					lastSyncTimeStampToString, m_CirProgressKind, myDeviceUsedPercent, otherDevicesUsedPercent);
		} else {
			if (rlayoutViewDevices != null) {
				rlayoutViewDevices.setVisibility(View.GONE);
			}

			// Reached only when the block above ran with a positive allotment, so the divisions by
			// m_TotalUsedDomestic in this branch never divide by zero.
			if (!unlimitedPlan && !localUsage) {
				// domestic plan
				progressItems.setProgressctrl(CircularProgressControl.CONTROL.TYPE_USAGE);
				if (layoutUsageInfo != null) {
					if ((m_TotalUsedDomestic > 0) && showRoamingUsageandRemaining) {
						layoutUsageInfo.setVisibility(View.VISIBLE);

						textviewUsageInfo.setVisibility(View.VISIBLE);

						// Three states: caution while under the allotment, overage when strictly
						// above it, on track otherwise. Usage exactly equal to the allotment shows
						// the on-track text.
						if ((m_TotalUsedDomestic > 0) && (usedDomesticTotal < m_TotalUsedDomestic) && IsUsageExceedPlan(m_NextCycleDate, usedDomesticTotal, m_TotalUsedDomestic)) {
							if (textviewTitleUsage != null) {
								textviewTitleUsage.setText(m_instance.getResources().getString(R.string.yourenotontrack));
							}
							textviewUsageInfo.setText(getString(R.string.youexceedyourdataplan));

							if (circleGraphUsage != null) {
								circleGraphUsage.setImageDrawable(R.drawable.caution_full);
							}
						} else if ((usedDomesticTotal > m_TotalUsedDomestic)) {
							// In overage state
							m_CirProgressKind = 0;
							Double newRatio = 0.94;
							float floatRatio = (float) newRatio.doubleValue();
							progressItems.setRatio(floatRatio);
							progressItems.setProgressctrl(CircularProgressControl.CONTROL.TYPE_OVERAGE);
							progressItems.setProgressOverageText(m_instance.getResources().getString(R.string.usage_label_overage));
							progressItems.setProgressTextColor(ActivityUIHelper.getColor(m_instance, R.color.progresstext1));
							progressItems.setProgressBkGroundColor(ActivityUIHelper.getColor(m_instance, R.color.my_device));
							progressItems.setProgressForeGroundColorMyDevice(ActivityUIHelper.getColor(m_instance, R.color.my_device));
							if (textviewTitleUsage != null) {
								textviewTitleUsage.setText(m_instance.getResources().getString(R.string.youreinoverage));
							}
							textviewUsageInfo.setText(fromHtml(getString(R.string.learn_more_about_data_plans)));
							textviewUsageInfo.setMovementMethod(LinkMovementMethod.getInstance());

							if (circleGraphUsage != null) {
								circleGraphUsage.setImageDrawable(R.drawable.overage_full);
							}
						} else {
							if (textviewTitleUsage != null) {
								textviewTitleUsage.setText(m_instance.getResources().getString(R.string.youreontrack));
							}
							textviewUsageInfo.setText(getString(R.string.youdwontexceedyourdataplan));
							if (circleGraphUsage != null) {
								circleGraphUsage.setImageDrawable(R.drawable.on_track_full);
							}
						}
					} else {
						layoutUsageInfo.setVisibility(View.GONE);

						textviewUsageInfo.setVisibility(View.GONE);
					}
					if (m_CircularProgress != null) {
						m_CircularProgress.SetIgnoreTouchDown(false);
					}
				}

				DisplayStackedPlan(PrePaid, plan, m_NextCycleDate,
						circleGraphUsage, m_StackedDataDate);

				int usedDomesticPercent = (int) Math.round((usedDomesticTotal * 100.0) / m_TotalUsedDomestic);
				progressItems.setProgressCircularMyDevice(usedDomesticPercent);

				// display domestic plan
				setProgressText2ForDomesticOrPrePaidPlan(layoutDataPlanUsed, progressItems, m_CirProgressKind, meter, unit, PrePaid,
						usedDomesticTotal, m_TotalUsedDomestic, rolloverAmount);
				// Usage controls, radios and the alarm switch stay enabled only while usage is
				// below the allotment.
				if ((m_TotalUsedDomestic > 0) && (m_TotalUsedDomestic > usedDomesticTotal)) {
					displaySuccess = true;
				} else {
					displaySuccess = false;
				}
				ShowDataUsageControls(displaySuccess);
				if (alarmgroup != null) {
					alarmgroup.setVisibility(displaySuccess ? View.VISIBLE : View.GONE);
				}
				EnableRadios(displaySuccess);
				EnableSwitchAlarm(displaySuccess);

				DisplayDomesticUsageBreakDown(unit, usedDomesticTotal, m_TotalUsedDomestic, m_CirProgressKind, usedDomesticPercent);

			} else {
				progressItems.setProgressctrl(CircularProgressControl.CONTROL.TYPE_UNLIMITED);
				progressItems.setUnlimitedPlan(true);
				if (layoutDataPlanUsed != null) {
					layoutDataPlanUsed.setVisibility(View.GONE);
				}

				ShowDataUsageControls(false);
				if (alarmgroup != null) {
					alarmgroup.setVisibility(View.GONE);
				}

				// Usage is shown only with a valid token, and only for an unlimited or a metered
				// plan.
				if (!IsTokenExpired && (!IsTokenExpired || isSync) && (!localUsage || unlimitedPlan)) {

					if (textviewWifiInfo != null) {
						textviewWifiInfo.setVisibility(View.GONE);
					}

					if (!localUsage && unlimitedPlan) {
						// unlimited plan, possibly shared with other devices
						if (layoutDataPlanUsed != null) {
							layoutDataPlanUsed.setVisibility(View.GONE);
						}
						if (layoutUsageInfo != null) {
							layoutUsageInfo.setVisibility(View.GONE);
						}
						progressItems.setProgressForeGroundColorMyDevice(ActivityUIHelper.getColor(m_instance, R.color.my_device));

						progressItems.setProgressctrl(CircularProgressControl.CONTROL.TYPE_UNLIMITED_OR_UNLIMITED_SHARE_USAGE);
						if (unlimitedPlan && usedDomesticShared > 0) {
							// Unlimited plans have no usable allotment, so the shares are taken of
							// the total shared usage instead.
							otherDevicesUsedPercent = (int) Math.round((otherDevicesUsed * 100.0) / totalSharedUsed);
							myDeviceUsedPercent = (int) Math.round((usedDomesticTotal * 100.0) / totalSharedUsed);
							progressItems.setProgressCircularMyDevice(myDeviceUsedPercent);
							progressItems.setProgressCircularOtherDevice(otherDevicesUsedPercent);
							progressItems.setProgressText(UsageMeterUtils.bytesToReadableWithoutUnitsxDigits(totalSharedUsed, 3));
						} else {
							// With no usage, dividing by 100 gives 0% rather than 0/0. With any
							// usage the result is always 100%.
							long denominator;
							if (usedDomesticTotal > 0) {
								denominator = usedDomesticTotal;
							} else {
								denominator = 100;
							}
							int myUsedPercent = (int) Math.round((usedDomesticTotal * 100.0) / denominator);
							progressItems.setProgressCircularMyDevice(myUsedPercent);
							progressItems.setProgressText(UsageMeterUtils.bytesToReadableWithoutUnitsxDigits(usedDomesticTotal, 3));
						}
						setProgressText2ForUnlimitedOrLocalUsage(progressItems, unlimitedPlan, localUsage, roaming, usedGlobalTotal);
						ShowFrameBreakDown(true);
						DisplayUnlimitedUsageBreakDown(3, usedDomesticTotal);
					} else {
						if ((localUsage) && (roaming)) {
							progressItems.setProgressText(UsageMeterUtils.bytesToReadableWithoutUnitsxDigits(usedGlobalTotal, UsageMeterUtils.getUnit(usedGlobalTotal)));
						} else {
							progressItems.setProgressText(UsageMeterUtils.bytesToReadableWithoutUnitsxDigits(usedDomesticTotal, 3));
						}

						setProgressText2ForUnlimitedOrLocalUsage(progressItems, unlimitedPlan, localUsage, roaming, usedGlobalTotal);

						TextView mTextViewTotalDomesticUsed = (TextView) findViewById(R.id.TextViewTotalDomesticUsed);
						if (mTextViewTotalDomesticUsed != null) {
							if (localUsage || unlimitedPlan) {
								mTextViewTotalDomesticUsed.setVisibility(View.GONE);
							} else {
								mTextViewTotalDomesticUsed.setVisibility(View.VISIBLE);
								String strTotalUsed = getResources().getString(R.string.usage_total_used);
								strTotalUsed = strTotalUsed.replace("{1}", UsageMeterUtils.bytesToReadableWithUnitsxDigits(usedDomesticTotal, 3));
								FontHelper.setTextviewFont(mTextViewTotalDomesticUsed, getRobotoRegularFont());
								mTextViewTotalDomesticUsed.setText(strTotalUsed);
							}
						}

						progressItems.setProgressTextColor(ActivityUIHelper.getColor(m_instance, R.color.progresstext1));
						progressItems.setProgressText2Color(ActivityUIHelper.getColor(m_instance, R.color.progresstext2));
						progressItems.setProgressBkGroundColor(ActivityUIHelper.getColor(m_instance, R.color.attDarkBlue));
						progressItems.setProgressForeGroundColorMyDevice(ActivityUIHelper.getColor(m_instance, R.color.attDarkBlue));
						ShowWarningFrame(false);
						ShowFrameBreakDown(false);
					}
				} else {
					// app is not activated, display no usage info
					Logger.i("ActivityHome", "Display Error: App Not Activated");
					// The Wi-Fi usage ring is used unless the token is expired with no error, the
					// meter is unsynced and only local usage is counted.
					if (!IsTokenExpired || (IsTokenExpired && TotalErrorCode != 0) || isSync || !localUsage || unlimitedPlan) {
						progressItems.setProgressctrl(CircularProgressControl.CONTROL.TYPE_WIFI_USAGE);
					} else {
						progressItems.setProgressctrl(CircularProgressControl.CONTROL.TYPE_NO_USAGE);
					}
					progressItems.setUnlimitedPlan(false);
					TextView textviewDataPlanName = (TextView) findViewById(R.id.textviewDataPlanName);
					if (textviewDataPlanName != null) {
						textviewDataPlanName.setText(getResources().getString(R.string.error_no_data_plan_available_title));
					}
					if (layoutDataDaysLeft != null) {
						layoutDataDaysLeft.setVisibility(View.GONE);
					}
					if (textviewWifiInfo != null) {
						FontHelper.setTextviewFont(textviewWifiInfo, getRobotoRegularFont());
						textviewWifiInfo.setVisibility(View.VISIBLE);
					}

					ShowTrackAndDisclaimer(false);
					ShowWarningFrame(true);

					// Non-zero errors were already shown above, so only the zero-code message is
					// added here.
					if (TotalErrorCode == 0) {
						ShowWarningOrError(TotalErrorCode, "");
					}

					ShowDataUsageControls(true);
					if (alarmgroup != null) {
						alarmgroup.setVisibility(View.VISIBLE);
					}
					EnableRadios(false);
					EnableSwitchAlarm(false);

					TextView mTextViewTotalDomesticUsed = (TextView) findViewById(R.id.TextViewTotalDomesticUsed);
					if (mTextViewTotalDomesticUsed != null) {
						mTextViewTotalDomesticUsed.setVisibility(View.GONE);
					}
					if (localUsage && roaming) {
						progressItems.setProgressText(UsageMeterUtils.bytesToReadableWithUnitsxDigits(usedGlobalTotal, UsageMeterUtils
								.getUnit(usedGlobalTotal)));
					} else {
						progressItems
								.setProgressText(UsageMeterUtils.bytesToReadableWithUnitsxDigits(usedDomesticTotal, UsageMeterUtils.getUnit(usedDomesticTotal)));
					}
				}

				if (layoutUsageInfo != null) {
					layoutUsageInfo.setVisibility(View.GONE);
				}
				if (textviewUsageInfo != null) {
					textviewUsageInfo.setVisibility(View.GONE);
				}

				// The used and remaining rows apply only to metered plans, so they are hidden for
				// local-only counting.
				if (!unlimitedPlan) {
					ViewGroup layoutUsedDomesticPlan = (ViewGroup) findViewById(R.id.LinearLayoutUsedDomesticPlan);
					ViewGroup layoutRemainingDomesticPlan = (ViewGroup) findViewById(R.id.LinearLayoutRemainingDomesticPlan);

					if (layoutUsedDomesticPlan != null) {
						layoutUsedDomesticPlan.setVisibility(View.GONE);
					}
					if (layoutRemainingDomesticPlan != null) {
						layoutRemainingDomesticPlan.setVisibility(View.GONE);
					}
				}

				if (m_CircularProgress != null) {
					m_CircularProgress.SetIgnoreTouchDown(true);
				}

				if (unlimitedPlan) {
					if (SharedIndicator) {
						long alloted = 0;
						if (SharedIndicator) {
							alloted = totalSharedUsed;
							if (alloted == 0) {
								// Keeps the breakdown from receiving a zero total when no shared
								// usage is recorded.
								alloted = 100;
							}
						} else {
							alloted = m_TotalUsedDomestic;
						}
						DisplayMobileShareUsageBreakDown(plan, 3, usedDomesticTotal, alloted, usedDomesticShared, plan.getUsedLocal(),
								lastSyncTimeStampToString, m_CirProgressKind, myDeviceUsedPercent, otherDevicesUsedPercent);
					}
				}
				// This branch always ends unsuccessful, so the seek bar and the alert seeding
				// below stay off.
				displaySuccess = false;
			}
		}

		if (roaming) {
			DisplayRoamingInformations(usedGlobalTotal);
		}
		progressItems.setDataUsageCtrlVisible(displaySuccess);
		DisplayCircularProgress(progressItems);

		if (m_CircularProgress != null) {
			// Receives the raw allotment, which is negative for unlimited plans.
			m_CircularProgress.setAlloted(m_TotalUsedDomestic);
			boolean autotDomesticAlert = false;
			// m_Switch_alarm_usage must be set whenever displaySuccess can be true here.
			autotDomesticAlert = displaySuccess && m_Switch_alarm_usage.isChecked();
			m_CircularProgress.ShowSeekBar(autotDomesticAlert, m_CirProgressKind);

			// -1 means no alert value is stored yet. One is seeded from the current seek bar
			// position only while the alert switch is on.
			if (autotDomesticAlert && (PreferencesUtils.getDomesticAlertValue(m_instance) == -1)) {
				int progress = m_CircularProgress.getProgress();
				// Kind 1 measures progress from the other end of the bar, so it is flipped to
				// used-percent before the alert value is computed.
				if (m_CirProgressKind == 1) {
					progress = 100 - progress;
				}
				// Multiply before dividing so integer truncation does not zero small values. With
				// 5000 allotted, kind 1 and progress 30, the inverted progress is 70 and the alert
				// is 3500.
				long newalertValue = m_CircularProgress.getAlloted() * progress / 100;
				PreferencesUtils.setDomesticAlertValue(m_instance, newalertValue);
			}
		}

		TextView TextviewManageMyAccount = (TextView) findViewById(R.id.textviewManageMyAccount);
		if (TextviewManageMyAccount != null) {
			// Final copies for the click listener. Postpaid here means not prepaid, account type B
			// or G, and subtype not U.
			final boolean isPostpaid = ((PrePaid == false) && (AccountType.equals("B") || AccountType.equals("G")) && !AccountSubType
					.equals("U"));
			final boolean isPrePaid = PrePaid;
			TextviewManageMyAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View V) {
					// Read at click time, so the current resource configuration decides which
					// account page opens.
					Boolean isSmartphone = Boolean.valueOf(getResources().getBoolean(R.bool.isSmartphone));

					if (isPrePaid) {
						ActivationUtils.ShowAddDataBrowser(m_instance);
					} else {
						if (isPostpaid) {
							ActivationUtils.ShowMyAccountPostPaidBusinessBrowser(m_instance);
						} else if (isSmartphone) {
							com.selsavan.utils.NetworkUtils.OpenBrowser(m_instance, m_instance.getResources().getString(R.string.att_manage_my_account_url));
						} else {
							com.selsavan.utils.NetworkUtils.OpenBrowser(m_instance, m_instance.getResources().getString(R.string.att_customer_online_account_url));
						}
					}
				}
			});
		}

		Button btnTermsConditions = (Button) findViewById(R.id.ButtonTermsConditions);
		if (btnTermsConditions != null) {
			// The terms button is shown only when usage comes from a plan rather than local
			// counting.
			if (!localUsage) {
				btnTermsConditions.setVisibility(View.VISIBLE);
				btnTermsConditions.setOnClickListener(mOnClickDataUsageDisclaimer);
			} else {
				btnTermsConditions.setVisibility(View.GONE);
			}
		}

		TextView textviewViewDevices = (TextView) findViewById(R.id.textviewViewDevices);
		if (textviewViewDevices != null) {
			textviewViewDevices.setVisibility(View.GONE);
		}
	}

}
