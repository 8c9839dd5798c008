package com.selsavan.activities;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsavan.R;
import com.selsavan.control.CircleView;
import com.selsavan.control.CircularProgressBar;
import com.selsavan.control.CircularProgressControl;
import com.selsavan.libusagemeter.UsagePlan;
import com.selsavan.utils.FontHelper;
import com.selsavan.utils.PreferencesUtils;
import com.selsavan.utils.UsageMeterUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActivityHome extends ActivityBase {

    private CircularProgressBar m_CircularProgress = null;
    private int m_CirProgressKind = 0;

    private void DisplayMobileShareUsageBreakDown(UsagePlan up, int GridUnit,
            long sumUsage, long planQuota, long RemainingUsage, long HubUsage,
            String lastUpdateDate, int nIsHub, int nUsagePercentEx, int nHubPercent) {
        ViewGroup ll_sp = (ViewGroup) findViewById(R.id.LinearLayoutSharePlan);
        ViewGroup ll_up = (ViewGroup) findViewById(R.id.LinearLayoutUsedSharePlan);
        ViewGroup ll_rp = (ViewGroup) findViewById(R.id.LinearLayoutRemainingSharePlan);

        if (ll_sp != null) {
            ll_sp.setVisibility(View.VISIBLE);
        }

        if (ll_up != null) {
            // This panel and the remaining panel below use opposite tests on nIsHub, so exactly
            // one of them is visible at a time.
            ll_up.setVisibility((nIsHub == 0) ? View.VISIBLE : View.GONE);

            TextView tv_DeviceUsed = (TextView) findViewById(R.id.TextViewDeviceUsed);
            if (tv_DeviceUsed != null) {
                String s_deviceused;
                FontHelper.setTextviewFont(tv_DeviceUsed, getRobotoRegularFont());
                if (planQuota > 0) {
                    s_deviceused = getString(R.string.usage_data_percent_used).replace("{1}",
                            UsageMeterUtils.bytesToReadableWithUnitsxDigits(sumUsage, GridUnit)).replace("{2}",
                            "(" + String.valueOf(nUsagePercentEx) + "%)");

                } else {
                    // With no quota there is no percentage to show. The "{2} " placeholder and its
                    // trailing space are removed together. This relies on the resource string
                    // having a space after {2}, or the placeholder text stays in. The fixed unit 3
                    // is used here in place of GridUnit.
                    s_deviceused = getString(R.string.usage_data_percent_used).replace("{1}",
                            UsageMeterUtils.bytesToReadableWithUnitsxDigits(sumUsage, 3))
                            .replace("{2} ", "");
                }
                // This device's figure is stamped "as of now". The group figure below carries
                // lastUpdateDate, because the two values are refreshed at different times.
                tv_DeviceUsed.setText(s_deviceused + " " + getString(R.string.as_of_now));
            }

            TextView tv_MyDevice = (TextView) findViewById(R.id.TextViewMyDevice);
            FontHelper.setTextviewFont(tv_MyDevice, getRobotoRegularFont());

            TextView tv_OtherDeviceUsed = (TextView) findViewById(R.id.TextViewOtherDeviceUsed);
            if (tv_OtherDeviceUsed != null) {
                String s_otherusage;
                FontHelper.setTextviewFont(tv_OtherDeviceUsed, getRobotoRegularFont());
                if (planQuota > 0) {
                    s_otherusage = getString(R.string.usage_data_percent_used).replace("{1}",
                            up.GetGroupUsageTotalString(GridUnit)).replace("{2}",
                            "(" + String.valueOf(nHubPercent) + "%)");
                } else {
                    s_otherusage = getString(R.string.usage_data_percent_used).replace("{1}",
                            up.GetGroupUsageTotalString(3)).replace("{2} ", "");
                }
                tv_OtherDeviceUsed
                        .setText(s_otherusage + " " + lastUpdateDate);
            }

            TextView tv_allotherdevices = (TextView) findViewById(R.id.TextViewAllOtherDevices);
            if (tv_allotherdevices != null) {
                FontHelper.setTextviewFont(tv_allotherdevices, getRobotoRegularFont());
            }
        }

        if (ll_rp != null) {
            ll_rp.setVisibility((nIsHub != 0) ? View.VISIBLE : View.GONE);

            // Total used on the plan is this device's usage plus the hub's. What is left is the
            // quota minus that total. For example, a 5 GB quota with 3 GB and 1 GB used leaves 1
            // GB. If usage is over the quota, the value passed on is negative.
            long TotalUsed = RemainingUsage + HubUsage;
            long RemainingUploads = planQuota - TotalUsed;

            // This starts empty so the title's content description can still be built when the
            // remaining TextView is missing. The value text must be computed before the title
            // description that embeds it.
            String s_remaining = "";
            TextView tv_Remaining = (TextView) findViewById(R.id.TextViewRemaining);
            if (tv_Remaining != null) {
                FontHelper.setTextviewFont(tv_Remaining, getRobotoRegularFont());
                s_remaining = getString(R.string.usage_data_percent_left)
                        .replace("{1}",
                                UsageMeterUtils.bytesToReadableWithUnitsxDigits(
                                        RemainingUploads, GridUnit)).replace(
                                "{2}",
                                "(" + String.valueOf(100 - (nUsagePercentEx + nHubPercent)) + "%)");
                tv_Remaining.setText(s_remaining);
            }

            TextView tv_asof = (TextView) findViewById(R.id.TextViewRemainingAsOf);
            FontHelper.setTextviewFont(tv_asof, getRobotoRegularFont());

            TextView tv_remaining_title = (TextView) findViewById(R.id.TextViewRemainingTitle);
			if (tv_remaining_title != null) {
				FontHelper.setTextviewFont(tv_remaining_title,
						getRobotoRegularFont());

				String str_remaining_title = getString(R.string.datausagebreakdown_remaining);
				// The screen reader hears the title, then the remaining text, then "as of now",
				// read as one spoken description.
				str_remaining_title = str_remaining_title.concat(". " + s_remaining);
				str_remaining_title = str_remaining_title.concat(" " + getString(R.string.as_of_now));
				tv_remaining_title.setContentDescription(str_remaining_title);
			}

            TextView tv_TotalUsed = (TextView) findViewById(R.id.TextViewTotalUsed);
            // This starts empty for the same reason as s_remaining: the total-used title
            // description below reuses it.
            String s_totalused = "";
            if (tv_TotalUsed != null) {
                FontHelper.setTextviewFont(tv_TotalUsed, getRobotoRegularFont());
                s_totalused = getString(R.string.usage_data_percent_used)
                        .replace("{1}",
                                UsageMeterUtils.bytesToReadableWithUnitsxDigits(
                                        TotalUsed, GridUnit)).replace(
                                "{2}",
                                "(" + String.valueOf(nUsagePercentEx + nHubPercent) + "%)");
                tv_TotalUsed.setText(s_totalused);
            }

            TextView tv_total_used_title = (TextView) findViewById(R.id.TextViewTotalUsedTitle);
			if (tv_total_used_title != null) {
				FontHelper.setTextviewFont(tv_total_used_title,
						getRobotoRegularFont());

				String str_total_used_title = getString(R.string.datausagebreakdown_total_used);
				str_total_used_title = str_total_used_title.concat(". " + s_totalused);
				str_total_used_title = str_total_used_title.concat(" " + lastUpdateDate);
				tv_total_used_title.setContentDescription(str_total_used_title);
			}

            TextView tv_TotalUsedsAsOf = (TextView) findViewById(R.id.TextViewTotalUsedsAsOf);
            if (tv_TotalUsedsAsOf != null) {
                FontHelper.setTextviewFont(tv_TotalUsedsAsOf, getRobotoRegularFont());
                tv_TotalUsedsAsOf.setText(lastUpdateDate);
            }
        }
    }

    private void DisplayDomesticUsageBreakDown(int GridUnit, long sumUsage,
            long planQuota, int nIsHub, int nUsagePercent) {
        ViewGroup ll_dp_used = (ViewGroup) findViewById(R.id.LinearLayoutUsedDomesticPlan);
        ViewGroup ll_dp_remaining = (ViewGroup) findViewById(R.id.LinearLayoutRemainingDomesticPlan);
        ViewGroup ll_dp_breakdown = (ViewGroup) findViewById(R.id.LinearLayoutDomesticUsageDetail);

 	    TextView tv_dp_title = (TextView) findViewById(R.id.TextViewThisDevice);
 	    FontHelper.setTextviewFont(tv_dp_title, getRobotoRegularFont());

        if (ll_dp_used != null) {
            ll_dp_used.setVisibility((nIsHub == 0) ? View.VISIBLE : View.GONE);

            // The detail breakdown is shown only when there is a positive quota. Without a quota,
            // the used figure would have no percentage to go with it.
            if (planQuota > 0) {
                if (ll_dp_breakdown != null)
                    ll_dp_breakdown.setVisibility(View.VISIBLE);

                TextView tv_dp_used = (TextView) findViewById(R.id.TextViewTotalDomesticUsed);

                if (tv_dp_used != null) {
                    tv_dp_used.setVisibility(View.VISIBLE);
                    String s_spent = getResources()
                            .getString(R.string.usage_total_used)
                            .replace(
                                    "{1}",
                                    UsageMeterUtils
                                            .bytesToReadableWithUnitsxDigits(
                                                    sumUsage, GridUnit)
                                            + " ("
                                            + String.valueOf(nUsagePercent)
                                            + "%)");

                    FontHelper.setTextviewFont(tv_dp_used, getRobotoRegularFont());
                    tv_dp_used.setText(s_spent);
                }
            } else {
                if (ll_dp_breakdown != null)
                    ll_dp_breakdown
                            .setVisibility(View.GONE);
            }
        }

        if (ll_dp_remaining != null) {
            ll_dp_remaining.setVisibility((nIsHub != 0) ? View.VISIBLE : View.GONE);

            // Domestic remaining is just quota minus this device's usage. For example, a 2 GB
            // quota with 0.5 GB used leaves 1.5 GB. Over the quota, the value is negative.
            long RemainingUploads = planQuota - sumUsage;

            TextView tv_remaining = (TextView) findViewById(R.id.TextViewRemainingDomestic);
            String s_remaining = "";
            if (tv_remaining != null) {
                FontHelper.setTextviewFont(tv_remaining, getRobotoRegularFont());

                s_remaining = getString(R.string.usage_data_percent_left);
                s_remaining = s_remaining.replace("{1}",
                        UsageMeterUtils.bytesToReadableWithUnitsxDigits(
                                RemainingUploads, GridUnit));
                // The percent left is 100 minus the used percent. For example, 70% used gives 30%
                // left.
                s_remaining = s_remaining.replace("{2}", "("
                        + String.valueOf(100 - nUsagePercent) + "%)");

                s_remaining = s_remaining.concat(" " + getString(R.string.as_of_now));
                tv_remaining.setText(s_remaining);
            }

			TextView tv_remaining_title = (TextView) findViewById(R.id.TextViewRemainingDomesticTitle);
			if (tv_remaining_title != null) {
				FontHelper.setTextviewFont(tv_remaining_title,
						getRobotoRegularFont());

				String str_remaining_title = getString(R.string.datausagebreakdown_remaining);
				// The separator here is "." with no following space, unlike the ". " used for the
				// shared plan.
				str_remaining_title = str_remaining_title.concat("." + s_remaining);
				tv_remaining_title.setContentDescription(str_remaining_title);
			}

            TextView tv_DomesticTotalUsedReset = (TextView) findViewById(R.id.TextViewTotalUsedDomestic);
            String s_totalused = "";
            if (tv_DomesticTotalUsedReset != null) {
                FontHelper.setTextviewFont(tv_DomesticTotalUsedReset, getRobotoRegularFont());
                s_totalused = getString(R.string.usage_data_percent_used);
                s_totalused = s_totalused.replace("{1}",
                        UsageMeterUtils.bytesToReadableWithUnitsxDigits(
                                sumUsage, GridUnit));
                s_totalused = s_totalused.replace("{2}", "("
                        + String.valueOf(nUsagePercent) + "%)");

                s_totalused = s_totalused.concat(" " + getResources().getString(R.string.as_of_now));
                tv_DomesticTotalUsedReset.setText(s_totalused);
            }

			TextView tv_total_used_title = (TextView) findViewById(R.id.TextViewTotalUsedDomesticTitle);
			if (tv_total_used_title != null) {
				FontHelper.setTextviewFont(tv_total_used_title,
						getRobotoRegularFont());

				String str_total_used_title = getString(R.string.datausagebreakdown_total_used);
				str_total_used_title = str_total_used_title.concat("." + s_totalused);
				tv_total_used_title.setContentDescription(str_total_used_title);
			}
        }
    }

    /**
     * An unlimited plan always shows the used panel, whatever the hub state, and never the
     * remaining panel, since there is no quota to subtract from.
     */
    private void DisplayUnlimitedUsageBreakDown(int GridUnit, long sumUsage) {
        ViewGroup ll_dp_used = (ViewGroup) findViewById(R.id.LinearLayoutUsedDomesticPlan);
        ViewGroup ll_dp_remaining = (ViewGroup) findViewById(R.id.LinearLayoutRemainingDomesticPlan);
        ViewGroup ll_dp_breakdown = (ViewGroup) findViewById(R.id.LinearLayoutDomesticUsageDetail);

 	    TextView tv_dp_title = (TextView) findViewById(R.id.TextViewThisDevice);
 	    FontHelper.setTextviewFont(tv_dp_title, getRobotoRegularFont());

        if (ll_dp_used != null) {
            ll_dp_used.setVisibility(View.VISIBLE);

            if (ll_dp_breakdown != null)
                ll_dp_breakdown.setVisibility(View.VISIBLE);

            if (ll_dp_breakdown != null)
                ll_dp_breakdown.setVisibility(View.VISIBLE);

            TextView tv_dp_used = (TextView) findViewById(R.id.TextViewTotalDomesticUsed);

            if (tv_dp_used != null) {

                tv_dp_used.setVisibility(View.VISIBLE);
                String s_spent = getResources().getString(R.string.usage_total_used).replace(
                        "{1}", UsageMeterUtils.bytesToReadableWithUnitsxDigits(sumUsage, GridUnit));

                FontHelper.setTextviewFont(tv_dp_used, getRobotoRegularFont());
                tv_dp_used.setText(s_spent);
            }
        }

        if (ll_dp_remaining != null) {
            ll_dp_remaining.setVisibility(View.GONE);
        }
    }

    private void DisplayStackedPlan(boolean bDisplay, UsagePlan up, long NextBillingDateTime, CircleView myUsedIcon, long TotalUsed) {
        ViewGroup rl_usage_info = (ViewGroup) findViewById(R.id.RelativeLayout_usage_information);

        // When bDisplay is false, nothing here changes. The usage-information layout keeps
        // whatever visibility it already had.
        if (bDisplay) {
            if (rl_usage_info != null) {
                rl_usage_info.setVisibility(View.VISIBLE);
            }
            TextView tv_usage_info_title = (TextView) findViewById(R.id.Textview_titleusage_information);
            TextView tv_usage_info = (TextView) findViewById(R.id.Textview_usage_information);

            if (myUsedIcon != null)
                myUsedIcon.setImageDrawable(R.drawable.on_track_full);

            String planstacked_title = "";
            String planstacked_info = "";
            // {2} is replaced only when at least one session is stacked. {1} is replaced only when
            // more than one session is stacked.
            if (up.getStackedSessions() > 0) {
                planstacked_title = getString(R.string.you_currently_have_a_plan_stacked_title);
                planstacked_info = getString(R.string.you_currently_have_a_plan_stacked);
                if (up.getStackedSessions() > 1) {
                    planstacked_info = getString(R.string.you_currently_have_more_on_plans_stacked)
                            .replace("{1}", String.valueOf(up.getStackedSessions()));                    
                }
                
                // NextBillingDateTime is read as milliseconds since the epoch. The format is
                // pinned to Locale.US, so the month abbreviation is English whatever the device
                // locale.
                Date resetdate = new Date(NextBillingDateTime);
                SimpleDateFormat sm = new SimpleDateFormat("MMM. d, yyyy", Locale.US);
                planstacked_info = planstacked_info.replace("{2}", sm.format(resetdate));
            } else {
                planstacked_title = getString(R.string.you_do_not_have_a_plan_stacked_title);
                planstacked_info = getString(R.string.you_do_not_have_a_plan_stacked);
            }

            if (tv_usage_info_title != null)
                tv_usage_info_title.setText(planstacked_title);

            if (tv_usage_info != null) {
                tv_usage_info.setVisibility(View.VISIBLE);
                // The plan text is HTML. LinkMovementMethod makes its links respond to taps.
                tv_usage_info.setText(fromHtml(planstacked_info));
                tv_usage_info.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    private void DisplayRoamingInformations(long usageRoaming) {

	    TextView tv_title = (TextView) findViewById(R.id.TextViewTitleInternationalPlanUsed);
	    FontHelper.setTextviewFont(tv_title, getRobotoRegularFont());
 	   
        TextView tv_intl_Used = (TextView) findViewById(R.id.TextViewIntlLabelUsed);
        if (tv_intl_Used != null) {
            tv_intl_Used.setText(getString(R.string.internationalRoaming_Used).replace("{0}", 
                    UsageMeterUtils.bytesToReadableWithUnitsxDigits(usageRoaming, UsageMeterUtils.getUnit(usageRoaming))));
            FontHelper.setTextviewFont(tv_intl_Used, getRobotoRegularFont());

        }
    }

    private void DisplayCircularProgress(ProgressItems p) {
        
    	if (m_CircularProgress != null) {

    		// Portrait sizes are loaded first as defaults and are replaced only when the device is
    		// in landscape.
    		int orientation = getResources().getConfiguration().orientation;

 		    int nPortraitTextSize = m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.portraitprogressbar_text_size);
 		    int nPortraitText2Size = m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.portraitprogressbar_text2_size);
 		   int nPortraitOverageTextSize = m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.portraitprogressbar_overagetext_size);
 		    int nPortraitSeekBarTextSize = m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.portraitseekbar_text_size);
 		   int nPortraitSeekBarPercentTextSize = m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.portraitseekbar_percenttext_size);
 		    // Text positions come from the progress items through getIntValue, not from
 		    // getDimensionPixelSize like the sizes.
 		    int nPortraitTextPostion = p.getIntValue(R.dimen.portraitprogressbar_text_position);
 		   int nPortraitText2Postion = p.getIntValue(R.dimen.portraitprogressbar_text2_position);
 		   int nPortraitOverageTextPostion = p.getIntValue(R.dimen.portraitprogressbar_overagetext_position);
 		    int nPortraitUnlimitedTextSize = m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.portraitprogressbar_unlimitedtext_size);
 		    int nPortraitUnlimitedText2Size = m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.portraitprogressbar_unlimitedtext2_size);
 		    int nPortraitLocalUsageTextSize = m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.portraitprogressbar_text_local_usage_size);
 		    int nPortraitLocalUsageText2Size = m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.portraitprogressbar_text2_local_usage_size);

 		    int textSize = nPortraitTextSize;
 		    int text2Size = nPortraitText2Size;
 		    int overageTextSize = nPortraitOverageTextSize;
 		    int unlimitedTextSize = nPortraitUnlimitedTextSize;
 		   int unlimitedText2Size = nPortraitUnlimitedText2Size;
 		   int seekBarTextSize = nPortraitSeekBarTextSize;
 		   int seekBarPercentTextSize = nPortraitSeekBarPercentTextSize;
 		    int textPosition = nPortraitTextPostion;
 		   int text2Position = nPortraitText2Postion;
 		   int overageTextPosition = nPortraitOverageTextPostion;
 		    int localUsageTextSize = nPortraitLocalUsageTextSize;
 		   int localUsageText2Size = nPortraitLocalUsageText2Size;

 		   if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      		    int nLndTextSize =m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.landscapeprogressbar_text_size);
      		    int nLndText2Size =m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.landscapeprogressbar_text2_size);
      		    int nLndOverageTextSize =m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.landscapeprogressbar_overagetext_size);
  		   	    int nLndSeekBarTextSize =m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.landscapeseekbar_text_size);

  		   	   int nLndSeekBarPercentTextSize =m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.landscapeseekbar_percenttext_size);
      		    int nLndTextPostion = p.getIntValue(R.dimen.landscapeprogressbar_text_position);
      		   int nLndText2Postion = p.getIntValue(R.dimen.landscapeprogressbar_text2_position);
      		   int nLndOverageTextPostion = p.getIntValue(R.dimen.landscapeprogressbar_overagetext_position);
      		    int nLndUnlimitedTextSize =m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.landscapeprogressbar_unlimitedtext_size);
      		    int nLndUnlimitedText2Size =m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.landscapeprogressbar_unlimitedtext2_size);
     		    int nldnLocalUsageTextSize =m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.landscapeprogressbar_text_local_usage_size);
     		   int nldnLocalUsageText2Size =m_instance.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.landscapeprogressbar_text2_local_usage_size);

     		   textSize = nLndTextSize;
     		   text2Size = nLndText2Size;
     		   overageTextSize = nLndOverageTextSize;
     		   unlimitedTextSize = nLndUnlimitedTextSize;
     		   unlimitedText2Size = nLndUnlimitedText2Size;
     		   seekBarTextSize = nLndSeekBarTextSize;
     		   seekBarPercentTextSize  = nLndSeekBarPercentTextSize;
     		   textPosition = nLndTextPostion;
     		   text2Position = nLndText2Postion;
     		   overageTextPosition = nLndOverageTextPostion;
     		   localUsageTextSize = nldnLocalUsageTextSize;
     		  localUsageText2Size = nldnLocalUsageText2Size;
		   }

    		m_CircularProgress.setPaintProgressBackground(p
    				.getProgressBkGroundColor());

    		m_CircularProgress.setPaintProgressForegroundMyDevice(p
    				.getProgressForeGroundColorMyDevice());

    		m_CircularProgress.setPaintProgressForegroundOtherDevice(p
    				.getProgressForeGroundColorOtherDevice());

      		m_CircularProgress.setPaintBackground(ActivityUIHelper.getColor(m_instance,R.color.White));

    		m_CircularProgress.setTextSize(textSize);

    		m_CircularProgress.setTextColor(p.getProgressTextColor());

    		m_CircularProgress.setTextBold(false);

    		m_CircularProgress.setText2Size(textSize);

       		m_CircularProgress.setText2Color(p.getProgressText2Color());

    		m_CircularProgress.setControl(p.getProgressctrl());

    		m_CircularProgress.setText2(p.getProgressText2());

    		m_CircularProgress.setSeekBarTextSize(seekBarTextSize);

    		m_CircularProgress.setSeekBarPercentTextSize(seekBarPercentTextSize);

    		m_CircularProgress.setTextPosition(textPosition);

    		m_CircularProgress.setText2Position(text2Position);

    		m_CircularProgress.setOverageTextPosition(overageTextPosition);

    		int nFilledMyDeviceValue = p.getProgressCircularMyDevice();
    		// A negative fill is clamped to 0. This happens before it reaches the bar and before
    		// it is summed into the spoken percentage below.
    		if (nFilledMyDeviceValue < 0)
				nFilledMyDeviceValue = 0;

    		int nFilledOtherDeviceValue = p.getProgressCircularOtherDevice();
    		if (nFilledOtherDeviceValue < 0)
				nFilledOtherDeviceValue =0;
    		m_CircularProgress.setValues(nFilledMyDeviceValue, nFilledOtherDeviceValue);

    		// setText is called only for roaming, unlimited and Wi-Fi usage. For every other kind,
    		// this method leaves the bar's main text untouched.
    		if (p.getRoaming() || p.getUnlimitedPlan() ||
				(p.getProgressctrl() == CircularProgressControl.CONTROL.TYPE_WIFI_USAGE)) {
    			m_CircularProgress.setText(p.getProgressText());
			}

    		// The alarm description and overage text are reset on every call, so an earlier
    		// overage state does not carry over. The overage case and the shared-overage path
    		// below set the text again.
    		m_CircularProgress.setAlarmContentDescription(false);

    		m_CircularProgress.setOverageText("");

    		// Unlimited plans describe the bar with both text lines, because they have no
    		// percentage to speak.
    		switch (p.getProgressctrl()) {
    		case TYPE_UNLIMITED:
    		case TYPE_UNLIMITED_OR_UNLIMITED_SHARE_USAGE:
    			m_CircularProgress.setTextSize(unlimitedTextSize);
    			m_CircularProgress.setText2Size(unlimitedText2Size);

    			String strAccessibility = p.getProgressText().concat(" " +
                        p.getProgressText2());
    			m_CircularProgress.UpdateContentDescription(true,strAccessibility);

    			break;

    		case TYPE_OVERAGE:
    			m_CircularProgress.setOverageTextSize(overageTextSize);

    			m_CircularProgress.setOverageTextColor(p.getProgressTextColor());

    			m_CircularProgress.setOverageText(p.getProgressOverageText());

				// The spoken overage is the sum of both fills. For example, 80 + 40 is read as
				// 120.
				String strAccessibilityOveraged = m_instance.getResources().
						  getString(R.string.accessibility_home_overage).
						  replace("{0}", String.valueOf(nFilledMyDeviceValue + nFilledOtherDeviceValue));
				strAccessibilityOveraged = strAccessibilityOveraged.concat(" " + p.getProgressText2());

				m_CircularProgress.UpdateContentDescription(true, strAccessibilityOveraged);

    			break;

    		default:
				String strAccessibility1 = m_instance.getResources().getString(R.string.accessibility_home_used);
				// A nonzero kind switches the wording to "left". The numbers themselves are
				// inverted only when the kind equals 1.
				if (m_CirProgressKind != 0)
					strAccessibility1 = m_instance.getResources().
							getString(R.string.accessibility_home_left);

				// When the usage is not synced, the empty-donut wording replaces both the "used"
				// and "left" wording.
				if(!p.IsSync())
					strAccessibility1 = m_instance.getResources().
					getString(R.string.accessibility_home_data_usage_donut_empty);

                // strAccessibility was declared in the unlimited case. Java gives all cases of the
                // switch one shared scope, so it is reused here and reset first.
                strAccessibility = null;
                if (p.getProgressctrl() ==CircularProgressControl.CONTROL.TYPE_SHARED_USAGE) {
					int nTotalUsage = nFilledMyDeviceValue + nFilledOtherDeviceValue;
					// For the "left" view, the shared total is inverted. For example, 30 + 25 = 55
					// used gives 45 left.
					if (m_CirProgressKind == 1)
						nTotalUsage = 100 - nTotalUsage;
					strAccessibility = strAccessibility1.replace("{0}", String.valueOf(nTotalUsage));
    				m_CircularProgress.setText2Size(text2Size);

    				// An overage text on a shared plan replaces the used/left description with the
    				// overage wording, built from the same total.
    				if (!TextUtils.isEmpty(p.getProgressOverageText())) {
						m_CircularProgress.setOverageTextSize(overageTextSize);
						m_CircularProgress.setOverageTextColor(p.getProgressTextColor());
						m_CircularProgress.setOverageText(p.getProgressOverageText());

						strAccessibilityOveraged = m_instance.getResources().
								  getString(R.string.accessibility_home_overage).
								  replace("{0}", String.valueOf(nTotalUsage));
						strAccessibility = strAccessibilityOveraged.concat(" " + p.getProgressText2());
					}

				} else {
					// Outside shared usage, only this device's fill is spoken. It is inverted for
					// kind 1, so a fill of 30 gives 70.
					strAccessibility = strAccessibility1.replace("{0}",
                                                        String.valueOf(m_CirProgressKind == 1?
                                                        100 - nFilledMyDeviceValue: nFilledMyDeviceValue));

    				m_CircularProgress.setText2Size(text2Size);
            	}

				if (PreferencesUtils.getDomesticAlertFlag(m_instance) &&
					p.IsDataUsageCtrlVisible()) {
					m_CircularProgress.setAlarmContentDescription(false);
				}

				m_CircularProgress.UpdateContentDescription(true, strAccessibility);

				// Wi-Fi usage gets its own sizes. Its content description is set after the generic
				// one, so it replaces it; keep this call last.
				if (p.getProgressctrl() == CircularProgressControl.CONTROL.TYPE_WIFI_USAGE) {
					m_CircularProgress.setTextSize(localUsageTextSize);
					m_CircularProgress.setText2Size(localUsageText2Size);
					m_CircularProgress.UpdateContentDescription(true, p.getProgressText());
				}

    			break;
    		}

    		// The ratio is set last, and requestLayout then applies the new sizes and values.
    		m_CircularProgress.setRatio(p.getRatio());

    		m_CircularProgress.requestLayout();
    	}
    }

}
