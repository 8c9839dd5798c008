/*
 * Supplies fixed demonstration data without any network access. It always reports itself ready and
 * returns true from StartSync, so run reports OK. StartSync overwrites four plans and two plan
 * history entries in m_Usage, which must be set beforehand.
 */
package com.selsavan.libusagemeter;

import java.util.Calendar;
import java.util.Date;

public class UsageSyncVirtual extends UsageSync
{
    public UsageSyncVirtual(MainUsageService context) {
        super(context);
    }

    /**
     * Sends no alerts.
     */
    @Override
    public void SendAlertUsage(long percent) {

    }

    @Override
    protected boolean IsReadyForSync() {
        return true;
    }

    @Override
    protected boolean IsEnableAutoNextCycle() {
        return true;
    }

    @Override
    protected boolean IsAutoLoadLastKnowSim() {
        return true;
    }

    /**
     * Each plan is fetched or created by id, its fields are overwritten, and it is passed to
     * AddPlan. Each plan runs from now until one month later.
     */
    @Override
    protected boolean StartSync() {

        UsagePlan plan = m_Usage.GetOrCreatePlan(11);
        plan.IsPrepaid = false;
        plan.Alloted = 60L;
        plan.UsedSync = 20L;
        plan.StartDate = new Date();
        plan.EndDate = this.AddMonthToDate(
                plan.StartDate, 1);

        m_Usage.AddPlan(plan);

        plan = m_Usage.GetOrCreatePlan(12);
        plan.IsPrepaid = false;
        plan.Alloted = 30L;
        plan.UsedSync = 10L;
        plan.StartDate = new Date();
        plan.EndDate = this.AddMonthToDate(
                plan.StartDate, 1);

        m_Usage.AddPlan(plan);

        plan = m_Usage.GetOrCreatePlan(1);
        plan.IsPrepaid = false;
        // The L suffixes keep the arithmetic in long: 500 × 1024 × 1024 = 524,288,000.
        plan.Alloted = 500L * 1024L * 1024L;
        plan.UsedSync = 300L * 1024L * 1024L;
        plan.StartDate = new Date();
        plan.EndDate = this.AddMonthToDate(
                plan.StartDate, 1);
        plan.Name = "Demo Plan 500Mb";

        m_Usage.AddPlan(plan);

        plan = m_Usage.GetOrCreatePlan(2);
        plan.IsPrepaid = false;
        plan.Alloted = 1243154650L;
        plan.UsedSync = 12123314L;
        plan.StartDate = new Date();
        plan.EndDate = this.AddMonthToDate(
                plan.StartDate, 1);

        m_Usage.AddPlan(plan);


        m_Usage.ClearPlanHistory();

        // Both history entries are built with the same second constructor argument, 1.
        UsagePlanHistory history = new UsagePlanHistory(m_Usage.GetImsi(), 1);
        history.Name = "History 1";
        history.Alloted = 1243154650L;
        history.StartDate = new Date();
        // The end date is derived from plan.StartDate, which belongs to the last plan set up above
        // (id 2), not from the history's own start date.
        history.EndDate = this.AddMonthToDate(
                plan.StartDate, 1);
        history.PlanCode = "Reason 1";

        m_Usage.AddPlanHistory(history);

        history = new UsagePlanHistory(m_Usage.GetImsi(), 1);
        history.Name = "History 2";
        history.Alloted = 124315465L;
        history.StartDate = new Date();
        history.EndDate = this.AddMonthToDate(
                plan.StartDate, 1);
        history.PlanCode = "Reason 2";

        m_Usage.AddPlanHistory(history);

        return true;
    }

    /**
     * Adds days in the default time zone, rolling over month ends; January 31 plus 1 gives
     * February 1.
     */
    protected Date AddDayToDate(Date refDate, int nbday) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(refDate);
        cal.add(Calendar.DAY_OF_MONTH, nbday);
        return cal.getTime();
    }
}
