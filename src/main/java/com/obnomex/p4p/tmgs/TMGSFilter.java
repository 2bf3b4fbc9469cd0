/*
 * Parcelable search filter holding a date range, selected items and display flags, passed between
 * screens in argument bundles. Equality and hashing cover only the range type and unit, the two
 * current dates and the selected items. FilterState pairs an original filter with a deep-copied
 * working filter and shifts the working start or end so the range never exceeds a given length.
 * Comparing working to original then shows whether anything changed.
 */
package com.obnomex.p4p.tmgs;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import com.obnomex.p4p.App;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import dates.DateUtil;
import enums.ProductTypes;

public class TMGSFilter implements Parcelable {

    protected int dateRangeType;
    protected int dateRangeUnit;
    protected Date startDate;
    protected Date endDate;

    /**
     * Keyed by int, compared by equals and deep-copied by the copy constructor.
     */
    protected SparseBooleanArray selectedItems;

    /**
     * The initial dates travel through the parcel and the copy constructor but are not part of
     * equals or hashCode.
     */
    protected Date initialStartDate;
    protected Date initialEndDate;

    /**
     * headersOnly and bookmarksOnly are written to the parcel and copied but, like the initial
     * dates, don't affect equality.
     */
    protected boolean headersOnly;
    protected boolean hideBoughtIssues;
    protected boolean showModeIssues;
    protected boolean bookmarksOnly;
    protected ArrayList<Integer> selectedIds;

    /**
     * Both ranges start as a single instant, now, with each initial date sharing the same Date
     * object as its current date.
     */
    protected TMGSFilter() {
        dateRangeType = 1;
        dateRangeUnit = 1;

        App.getInstance();
        initialStartDate = startDate = new Date();
        App.getInstance();
        initialEndDate = endDate = new Date();

        selectedItems = new SparseBooleanArray();
        headersOnly = false;
        bookmarksOnly = false;
        selectedIds = new ArrayList<>();
    }

    /**
     * final and getClass-based, so only exact TMGSFilter instances can be equal. startDate and
     * endDate must be non-null or this throws.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TMGSFilter filter = (TMGSFilter) o;
        return dateRangeType == filter.dateRangeType
                && dateRangeUnit == filter.dateRangeUnit
                && startDate.equals(filter.startDate)
                && endDate.equals(filter.endDate)
                && selectedItems.equals(filter.selectedItems);
    }

    @Override
    public final int hashCode() {
        return ProductTypes.ordinal(dateRangeType) ^ ProductTypes.ordinal(dateRangeUnit)
                ^ startDate.hashCode()
                ^ endDate.hashCode()
                ^ selectedItems.hashCode();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // range type and unit are written as ordinals
        dest.writeInt(ProductTypes.ordinal(dateRangeType));
        dest.writeInt(ProductTypes.ordinal(dateRangeUnit));
        dest.writeLong(startDate.getTime());
        dest.writeLong(initialStartDate.getTime());
        dest.writeLong(endDate.getTime());
        dest.writeLong(initialEndDate.getTime());
        dest.writeSparseBooleanArray(selectedItems);
        dest.writeValue(headersOnly);
        dest.writeValue(bookmarksOnly);
        dest.writeSerializable(selectedIds);
    }

    protected TMGSFilter (Parcel parcel) {
        // Each stored int is used as an index into ProductTypes.values(3), so a value outside that
        // array throws.
        dateRangeType = ProductTypes.values(3)[parcel.readInt()];
        dateRangeUnit = ProductTypes.values(3)[parcel.readInt()];
        startDate = new Date(parcel.readLong());
        initialStartDate = new Date(parcel.readLong());
        endDate = new Date(parcel.readLong());
        initialEndDate = new Date(parcel.readLong());
        selectedItems = parcel.readSparseBooleanArray();
        // readValue returns a Boolean, which is unboxed here; a null value would throw.
        headersOnly = (Boolean)parcel.readValue(getClass().getClassLoader());
        bookmarksOnly = (Boolean)parcel.readValue(getClass().getClassLoader());
        selectedIds = (ArrayList<Integer>) parcel.readSerializable();
    }

    /**
     * Deep copy: new Date objects, a cloned SparseBooleanArray and a new id list. Editing the
     * working copy therefore never changes the original.
     */
    protected TMGSFilter(TMGSFilter f) {
        dateRangeType = f.dateRangeType;
        dateRangeUnit = f.dateRangeUnit;
        startDate = new Date(f.startDate.getTime());
        initialStartDate = new Date(f.initialStartDate.getTime());
        endDate = new Date(f.endDate.getTime());
        initialEndDate = new Date(f.initialEndDate.getTime());
        selectedItems = f.selectedItems.clone();
        headersOnly = f.headersOnly;
        bookmarksOnly = f.bookmarksOnly;
        selectedIds = new ArrayList<>(f.selectedIds);
    }

    public static final Parcelable.Creator<TMGSFilter> CREATOR = new Parcelable.Creator<TMGSFilter>() {
        @Override
        public TMGSFilter createFromParcel(Parcel source) {
            return new TMGSFilter(source);
        }

        @Override
        public TMGSFilter[] newArray(int size) {
            return new TMGSFilter[size];
        }
    };

    /**
     * Holds the filter a popup started from and the copy it edits. TMGSBaseFilterFragment compares
     * them on dismiss.
     */
    public static final class FilterState {

        protected TMGSFilter original;
        protected TMGSFilter working;

        protected Calendar calendar;

        /**
         * Moves the start later only, never earlier, so the range is at most adjustment.amount
         * units long. With field 0 (days), amount 7, start Jan 10 and end Jan 20, the limit is Jan
         * 13. That is not before Jan 10, so the start becomes the start of Jan 13. With start Jan
         * 15, the limit is before it, and the start stays.
         */
        public final void shiftStartDate(CalendarHolder adjustment){
            if(adjustment == null) return;
            Date date = working.startDate;
            Date endDate = working.endDate;
            // endDate becomes the earliest start the range allows, counted back from the end
            switch (ProductTypes.ordinal(adjustment.field)){
                case 0:
                    adjustment.calendar.setTime(endDate);
                    adjustment.calendar.add(Calendar.DAY_OF_YEAR, -adjustment.amount);
                    endDate = adjustment.calendar.getTime();
                    break;
                case 1:
                    adjustment.calendar.setTime(endDate);
                    adjustment.calendar.add(Calendar.WEEK_OF_YEAR, -adjustment.amount);
                    endDate = adjustment.calendar.getTime();
                    break;
                case 2:
                    adjustment.calendar.setTime(endDate);
                    adjustment.calendar.add(Calendar.MONTH, -adjustment.amount);
                    endDate = adjustment.calendar.getTime();
                    break;
                case 3:
                    adjustment.calendar.setTime(endDate);
                    adjustment.calendar.add(Calendar.YEAR, -adjustment.amount);
                    endDate = adjustment.calendar.getTime();
                    break;
            }

            if(!endDate.before(date)){
                date = endDate;
            }
            Date workingStart = working.startDate;
            if(date.after(workingStart)) {
                // Only a start that actually changed is moved to the start of its day.
                working.startDate = DateUtil.startOfDay(date);
            }
        }

        /**
         * Mirror of shiftStartDate that moves the end earlier only. With field 2 (months), amount
         * 1, start Mar 1 and end May 10, the limit is Apr 1. That is not after May 10, so the end
         * becomes the start of Apr 1. An end already inside the range is untouched.
         */
        public final void shiftEndDate(CalendarHolder adjustment){
            if(adjustment == null) return;
            Date startDate = working.startDate;
            Date date = working.endDate;
            // startDate becomes the latest end the range allows, counted on from the start
            switch (ProductTypes.ordinal(adjustment.field)){
                case 0:
                    adjustment.calendar.setTime(startDate);
                    adjustment.calendar.add(Calendar.DAY_OF_YEAR, adjustment.amount);
                    startDate = adjustment.calendar.getTime();
                    break;
                case 1:
                    adjustment.calendar.setTime(startDate);
                    adjustment.calendar.add(Calendar.WEEK_OF_YEAR, adjustment.amount);
                    startDate = adjustment.calendar.getTime();
                    break;
                case 2:
                    adjustment.calendar.setTime(startDate);
                    adjustment.calendar.add(Calendar.MONTH, adjustment.amount);
                    startDate = adjustment.calendar.getTime();
                    break;
                case 3:
                    adjustment.calendar.setTime(startDate);
                    adjustment.calendar.add(Calendar.YEAR, adjustment.amount);
                    startDate = adjustment.calendar.getTime();
                    break;
            }
            if(!startDate.after(date)){
                date = startDate;
            }
            Date workingEnd = working.endDate;
            // Like the start, an end that changed is moved to the start of its day.
            if(date.before(workingEnd)) {
                working.endDate = DateUtil.startOfDay(date);
            }
        }

        /**
         * The original is kept by reference and never modified here; only the working copy is
         * edited. The calendar is prepared through DateUtil right after creation.
         */
        public FilterState(TMGSFilter filter) {
            assert (filter != null);
            original = filter;
            working = new TMGSFilter(original);
            calendar = Calendar.getInstance();
            DateUtil.prepareCalendar(calendar);
        }

    }
}
