/*
 * Builds a date-range filter popup. onCreate reads the search bounds, a comma-separated list of
 * predefined range options and an optional range limit from the fragment arguments, and
 * onCreateView turns each option into a button driven by an OptionSelector. Picking an option, or
 * changing one of the two lazily created from/to DatePickers, writes start-of-day dates into
 * filterHolder.working and refreshes the two date labels, whose day and month are bold. Picker
 * edits keep the start no later than the end and, when a limit was given, shift the opposite bound
 * through filterHolder; the option highlight is then recomputed so a matching preset stays
 * selected.
 */
package com.obnomex.p4p.tmgs;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import com.obnomex.uilib.OptionSelector;

import dates.DateUtil;
import de.torremex.diezeit.epaper.android.R;
import enums.ProductTypes;

/**
 * Date-range filter popup: a row of predefined range options plus "from" and "to" date pickers
 * that are created lazily, and all choices are written into filterHolder.working as start-of-day
 * dates.
 */
public class TMGSFilterDatesFragment extends TMGSBaseFilterFragment
		implements View.OnClickListener, CalendarView.OnDateChangeListener, OptionSelector.OnOptionSelectedListener, DatePicker.OnDateChangedListener {
	
	protected ViewGroup fromContainer;
	protected ViewGroup toContainer;
	protected View fromButton;
	protected View toButton;
	
	protected DatePicker fromPicker;
	protected DatePicker toPicker;

	protected TextView fromText;
	protected TextView toText;
	
	protected SimpleDateFormat dateFormat;
	/**
	 * DateRange entries built in onCreate, in argument order; button i in onCreateView and
	 * selector index i both refer to element i.
	 */
	protected ArrayList dateOptions;
	protected ViewGroup optionsContainer;
	protected OptionSelector optionSelector;
	
	/**
	 * Search bounds from the arguments, in epoch milliseconds; every DateRange is built from them
	 * and updatePicker uses them to bound both pickers.
	 */
	protected Date minDate;
	protected Date maxDate;
	
	/**
	 * Null when no usable limit was given; otherwise a change in one picker makes filterHolder
	 * shift the other bound by this amount.
	 */
	protected CalendarHolder rangeLimit;
		
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The asterisks are not pattern letters, so SimpleDateFormat copies them literally;
		// setDateText later turns "*" into <b> and "**" into </b>, so the day number and month
		// name are bold.
		dateFormat = new SimpleDateFormat("EEEE, *d. MMMM** yyyy", Locale.getDefault());		

		// A missing key yields 0, so that bound falls on the epoch.
		minDate = new Date(getArguments().getLong("MIN_SEARCH_DATE_LONG"));
		maxDate = new Date(getArguments().getLong("MAX_SEARCH_DATE_LONG"));

		// parse predef options
		Date fromDate = minDate;
		Date toDate = maxDate;
		
		ArrayList predefDateOpts = new ArrayList();
		
		// Each token maps to a DateRange type: "0" to 1, "0d" to 2, "1d" to 3, "<n>d" to 4, "<n>w"
		// to 5, "<n>m" to 6 and "<n>y" to 7, with n as the second argument. "1d" is tested before
		// the generic day suffix, so it never becomes type 4. Tokens with another suffix, or that
		// fail to parse (a leading space included), are dropped, and a null string throws inside
		// the outer try and leaves the list empty. Example: "0,0d,7d,2w" gives types 1, 2, 4 with
		// 7 and 5 with 2.
		String s = getArguments().getString("PREDEF_OPTIONS_STR");		
		try {
			String[] dopts = s.split(",");
			for (int i = 0 ; i < dopts.length ; i ++) {
				final String opt = dopts[i];
				
				if (opt.equals("0")) {
					predefDateOpts.add(new DateRange(1, 0, fromDate, toDate));
				} else {
					if (opt.equals("0d")) {
						predefDateOpts.add(new DateRange(2, 0, fromDate, toDate));
					} else {
						if (opt.equals("1d")) {
							predefDateOpts.add(new DateRange(3, 0, fromDate, toDate));
						} else {
							if (opt.endsWith("d")) {
								try {
									int d = Integer.parseInt(opt.substring(0, opt.length() - 1));
									predefDateOpts.add(new DateRange(4, d, fromDate, toDate));
								} catch (Throwable err) {}
							} else {
								if (opt.endsWith("w")) {
									try {
										int d = Integer.parseInt(opt.substring(0, opt.length() - 1));
										predefDateOpts.add(new DateRange(5, d, fromDate, toDate));
									} catch (Throwable err) {}
								} else {
									if (opt.endsWith("m")) {
										try {
											int d = Integer.parseInt(opt.substring(0, opt.length() - 1));
											predefDateOpts.add(new DateRange(6, d, fromDate, toDate));
										} catch (Throwable err) {}
									} else {
										if (opt.endsWith("y")) {
											try {
												int d = Integer.parseInt(opt.substring(0, opt.length() - 1));
												predefDateOpts.add(new DateRange(7, d, fromDate, toDate));
											} catch (Throwable err) {}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Throwable err) {}
		dateOptions = predefDateOpts;
		
		// parse selected dates max range
		CalendarHolder holder = null;
		
		// Format is "<n><unit>", for example "3m". The count is stored in holder.amount and the
		// unit code (d=1, w=2, m=3, y=4) in holder.field. A negative count, an unknown unit or a
		// parse failure leaves rangeLimit null, which means no limit.
		s = getArguments().getString("SELECTED_DATES_RANGE_LIMIT");
		if (s != null) {
			try {
				holder = new CalendarHolder();
				// The count is parsed before the suffix is checked; a one-character string leaves
				// an empty number, so parseInt throws and the catch clears the holder.
				holder.amount = Integer.parseInt(s.substring(0,s.length() - 1));				
				if (holder.amount >= 0) {
					if (s.endsWith("d")) {
						holder.field = 1;
					} else {
						if (s.endsWith("w")) {
							holder.field = 2;
						} else {
							if (s.endsWith("m")) {
								holder.field = 3;
							} else {
								if (s.endsWith("y")) {
									holder.field = 4;
								} else {
									holder = null;
								}
							}
						}
					}
				} else {
					holder = null;
				}
			} catch (Throwable err) {
				holder = null;
			}
		}
		rangeLimit = holder;
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View popup = inflater.inflate(R.layout.p4p_tmgs_filter_dates_popup, container, false);
		
		fromButton = popup.findViewById(R.id.tmgs_zeitraum_date_from_btn);
		fromButton.setOnClickListener(this);
		
		toButton = popup.findViewById(R.id.tmgs_zeitraum_date_to_btn);
		toButton.setOnClickListener(this);
		
		fromText = (TextView) popup.findViewById(R.id.tmgs_zeitraum_date_from_text);
		toText = (TextView) popup.findViewById(R.id.tmgs_zeitraum_date_to_text);
		
		fromContainer = (ViewGroup) popup.findViewById(R.id.tmgs_zeitraum_calendar_from_container);
		toContainer = (ViewGroup) popup.findViewById(R.id.tmgs_zeitraum_calendar_to_container);

		optionsContainer = (ViewGroup) popup.findViewById(R.id.tmgs_zeitraum_opts_container);		
		// Removes any children from the layout so the container holds exactly one button per
		// dateOptions entry, in the same order as opts.
		optionsContainer.removeAllViews();
		
		final int size = dateOptions.size();
		final View[] opts = new View[size];
		for (int i = 0 ; i < size ; i ++) {
			final View child = inflater.inflate(R.layout.p4p_tmgs_option_btn, optionsContainer, false);
			opts[i] = child;
			optionsContainer.addView(child);
			
			final TextView txt = (TextView) child;
			final DateRange dr = (DateRange) dateOptions.get(i);
			final Context ctx = getContext();
			String title = "";
			// The label depends on ProductTypes.ordinal of the range type, and an index with no
			// case leaves the title empty. Count labels get dr.unit as their format argument; for
			// weeks, months and years a count of 1 uses the singular string.
			switch (ProductTypes.ordinal(dr.type)) {
			
			case 0: {
				title = ctx.getString(R.string.p4p_tmgs_date_opt_all);
			} break;
			
			case 1: {
				title = ctx.getString(R.string.p4p_tmgs_date_opt_today);
			} break;
			
			case 2: {
				title = ctx.getString(R.string.p4p_tmgs_date_opt_yesterday);
			} break;
			
			case 3: {
				title = ctx.getString(R.string.p4p_tmgs_date_opt_xdays, dr.unit);
			} break;
			
			case 4: {
				if (dr.unit == 1) {
					title = ctx.getString(R.string.p4p_tmgs_date_opt_1week);
				} else {
					title = ctx.getString(R.string.p4p_tmgs_date_opt_xweeks, dr.unit);
				}
			} break;
			
			case 5: {
				if (dr.unit == 1) {
					title = ctx.getString(R.string.p4p_tmgs_date_opt_1month);
				} else {
					title = ctx.getString(R.string.p4p_tmgs_date_opt_xmonths, dr.unit);
				}
			} break;
			
			case 6: {
				if (dr.unit == 1) {
					title = ctx.getString(R.string.p4p_tmgs_date_opt_1year);
				} else {
					title = ctx.getString(R.string.p4p_tmgs_date_opt_xyears, dr.unit);
				}
			} break;
			}
			txt.setText(title);			
		}
		
		// True when the filter's dates differ from their initial values; when false,
		// findSelectedOptionIndex skips date matching and preselects the first type-1 option.
		boolean allpresent = (filter.startDate.equals(filter.initialStartDate) == false) || (filter.endDate.equals(filter.initialEndDate) == false);
		
		optionSelector = new OptionSelector(findSelectedOptionIndex(allpresent), opts);
		optionSelector.setListener(this);

		return popup;
	}
	
	@Override
	public final void onResume() {
		super.onResume();
	
		// Either picker may still be null here, in which case updatePicker only refreshes the
		// label from the filter's dates.
		updatePicker(fromPicker, fromText, filter.startDate, minDate, maxDate);
		updatePicker(toPicker, toText, filter.endDate, minDate, maxDate);
	}
	
	/**
	 * Returns the index of the first option whose computed start and end equal the working dates
	 * exactly (Date.equals compares milliseconds), or -1. When the working range is exactly
	 * minDate to maxDate, or allpresent is false, it instead returns the first type-1 option
	 * (built from token "0"), or -1 if none exists.
	 */
	protected final int findSelectedOptionIndex(boolean allpresent) {
		final Date fromDate = filterHolder.working.startDate;
		final Date toDate = filterHolder.working.endDate;
		
		if (!(fromDate.equals(minDate) && toDate.equals(maxDate)) && allpresent) {			
			
			final int size = dateOptions.size();
			for (int i = 0 ; i < size ; i ++) {
				final DateRange dr = (DateRange) dateOptions.get(i);				

				Date ds = dr.getStartDate();
				Date de = dr.getEndDate();

				if (ds.equals(fromDate) && de.equals(toDate)) {
					return i;
				}
			}
			return -1;
			
		} else {
			
			final int size = dateOptions.size();
			for (int i = 0 ; i < size ; i ++) {
				final DateRange dr = (DateRange) dateOptions.get(i);				
				if (dr.type == 1) {
					return i;
				}
			}
			return -1;
			
		}
	}
	
	@Override
	public final void onOptionSelected(OptionSelector selector, int i) {
		// A negative index means no option is selected, and it leaves the dates unchanged.
		if (i < 0) return;
		
		// Choosing a preset collapses any open picker panel; pickers that already exist are moved
		// to the new dates so they match the labels when reopened.
		toContainer.setVisibility(View.GONE);
		fromContainer.setVisibility(View.GONE);
		
		final DateRange dr = (DateRange) dateOptions.get(i);
		
		Date ds = dr.getStartDate();
		Date de = dr.getEndDate();
			
		setDateText(fromText, ds);
		setDateText(toText, de);
		
		if (fromPicker != null) {

			Calendar cal = Calendar.getInstance();
			cal.setTime(ds);
			fromPicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		}
		if (toPicker != null) {
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(de);
			toPicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		}
		
		// Both bounds are stored at start of day, the same form the picker handlers write.
		filterHolder.working.startDate = DateUtil.startOfDay(ds);
		filterHolder.working.endDate = DateUtil.startOfDay(de);
		
		// Only preset choices notify the base class here; the picker handlers below change working
		// without calling onFilterChanged.
		onFilterChanged();	
	}

	@Override
	public final void onClick(final View v) {
		
		View container = null;
		DatePicker targetPicker = null;
		TextView target = null;
		Date selDate = null;
		
		// Each button toggles its own panel and hides the other one: an open panel is closed, a
		// closed one is shown while the opposite panel is closed.
		if (v == fromButton) {
			if (fromContainer.getVisibility() == View.VISIBLE) {
				container = fromContainer;
			} else {
				container = toContainer;
				fromContainer.setVisibility(View.VISIBLE);
			}
			container.setVisibility(View.GONE);
			
			// The picker is built on first use, with its calendar view off and this fragment as
			// its date listener, then added to its panel.
			if (fromPicker == null) {
				fromPicker = new DatePicker(getContext(), null, R.style.p4p_tmgs_date_picker_style);

				fromPicker.setCalendarViewShown(false);

				Calendar cal = Calendar.getInstance();
				cal.setTime(DateUtil.startOfDay(filterHolder.working.startDate));
				fromPicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), this);

				fromContainer.addView(fromPicker);
			}
			
			targetPicker = fromPicker;
			target = fromText;
			selDate = filterHolder.working.startDate;
			
		} else {
			if (v == toButton) {
				
				if (toContainer.getVisibility() == View.VISIBLE) {
					container = toContainer;
				} else {
					container = fromContainer;
					toContainer.setVisibility(View.VISIBLE);
				}
				
				container.setVisibility(View.GONE);
				
				if (toPicker == null) {
					toPicker = new DatePicker(getContext(), null, R.style.p4p_tmgs_date_picker_style, R.style.p4p_tmgs_date_picker_style);

					toPicker.setCalendarViewShown(false);

					Calendar cal = Calendar.getInstance();
					cal.setTime(DateUtil.startOfDay(filterHolder.working.startDate));
					toPicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), this);
					
					toContainer.addView(toPicker);
				}
				
				targetPicker = toPicker;
				target = toText;
				selDate = filterHolder.working.endDate;
				
			} else {
				return;
			}
		}
		// Whether the picker was just built or already existed, it is moved to the working date
		// for its side and bounded to the start of minDate's day and the end of maxDate's day; the
		// label is refreshed too.
		updatePicker(targetPicker, target, selDate, minDate, maxDate);
		
		// Opening or closing a panel clears the preset highlight, even if the dates still match a
		// preset.
		optionSelector.setSelection(-1);
	}
		
	@Override
	public final void onDateChanged(final DatePicker picker, final int year, final int monthOfYear, final int dayOfMonth) {

		// Reuses filterHolder.calendar, setting only year, month and day, and stores the result
		// truncated to start of day.
		if (picker == fromPicker) {
			filterHolder.calendar.set(Calendar.YEAR, year);
			filterHolder.calendar.set(Calendar.MONTH, monthOfYear);
			filterHolder.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			final Date fromDate = DateUtil.startOfDay(filterHolder.calendar.getTime());
			filterHolder.working.startDate = fromDate;

			final Date toDate = filterHolder.working.endDate;
			// If the new start passes the end, the end is pulled up to the same day, e.g. end on
			// day 3 and new start on day 5 gives end on day 5. The to picker is updated only when
			// one of its fields differs.
			if (fromDate.after(toDate)) {
				filterHolder.working.endDate = DateUtil.startOfDay(fromDate);

				if (toPicker != null) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(fromDate);

					if (toPicker.getYear() != cal.get(Calendar.YEAR) || toPicker.getMonth() != cal.get(Calendar.MONTH)
							|| toPicker.getDayOfMonth() != cal.get(Calendar.DAY_OF_MONTH)) {
						toPicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
					}
				}
			} else {
				// Otherwise, with a limit, filterHolder.shiftEndDate adjusts the end using
				// rangeLimit and the to picker is synced to the result.
				if (rangeLimit != null) {
					filterHolder.shiftEndDate(rangeLimit);
				
					if (toPicker != null) {
						Calendar cal = Calendar.getInstance();
						cal.setTime(filterHolder.working.endDate);

						if (toPicker.getYear() != cal.get(Calendar.YEAR) || toPicker.getMonth() != cal.get(Calendar.MONTH)
								|| toPicker.getDayOfMonth() != cal.get(Calendar.DAY_OF_MONTH)) {
							toPicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
						}
					}
				}
			}
		} else {
			if (picker == toPicker) {
				filterHolder.calendar.set(Calendar.YEAR, year);
				filterHolder.calendar.set(Calendar.MONTH, monthOfYear);
				filterHolder.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

				final Date toDate = DateUtil.startOfDay(filterHolder.calendar.getTime());
				filterHolder.working.endDate = toDate;

				final Date fromDate = filterHolder.working.startDate;
				// Mirror of the start case: an end before the start pulls the start down to the
				// same day, otherwise the limit shifts the start through
				// filterHolder.shiftStartDate.
				if (toDate.before(fromDate)) {
					filterHolder.working.startDate = DateUtil.startOfDay(toDate);

					if (fromPicker != null) {
						Calendar cal = Calendar.getInstance();
						cal.setTime(toDate);

						if (fromPicker.getYear() != cal.get(Calendar.YEAR) || fromPicker.getMonth() != cal.get(Calendar.MONTH)
								|| fromPicker.getDayOfMonth() != cal.get(Calendar.DAY_OF_MONTH)) {
							fromPicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
						}
					}
				} else {
					if (rangeLimit != null) {
						filterHolder.shiftStartDate(rangeLimit);

						if (fromPicker != null) {
							Calendar cal = Calendar.getInstance();
							cal.setTime(filterHolder.working.startDate);

							if (fromPicker.getYear() != cal.get(Calendar.YEAR) || fromPicker.getMonth() != cal.get(Calendar.MONTH)
									|| fromPicker.getDayOfMonth() != cal.get(Calendar.DAY_OF_MONTH)) {
								fromPicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
							}
						}
					}
				}
			}
		}
		
		setDateText(fromText, filterHolder.working.startDate);
		setDateText(toText, filterHolder.working.endDate);
		
		// Passing true forces date matching, so a preset stays highlighted only while the picked
		// dates equal its computed range, except the full minDate to maxDate range, which selects
		// the type-1 option.
		final int opt = findSelectedOptionIndex(true);
		optionSelector.setSelection(opt);
	}
	
	@Override
	public final void onSelectedDayChange(final CalendarView calendarView, final int year, final int month, final int dayOfMonth) {
		
		if (calendarView == null) {
			filterHolder.calendar.set(Calendar.YEAR, year);
			filterHolder.calendar.set(Calendar.MONTH, month);
			filterHolder.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			final Date fromDate = DateUtil.startOfDay(filterHolder.calendar.getTime());
			filterHolder.working.startDate = fromDate;

			final Date toDate = filterHolder.working.endDate;
			if (fromDate.after(toDate)) {
				filterHolder.working.endDate = DateUtil.startOfDay(fromDate);
				calendarView.setDate(fromDate.getTime());
			} else {
				if (rangeLimit != null) {
					filterHolder.shiftEndDate(rangeLimit);
				}
			}
			fromButton.performClick();
		}
		
		// The labels and the option highlight are refreshed on every call.
		setDateText(fromText, filterHolder.working.startDate);
		setDateText(toText, filterHolder.working.endDate);
		
		final int opt = findSelectedOptionIndex(true);
		optionSelector.setSelection(opt);
	}
	
	private void setDateText(TextView text, Date date) {		
		
		// the date pattern marks the bold part with "*" ... "**"
		String s = dateFormat.format(date);
		s = s.replace("**", "</b>");
		s = s.replace("*", "<b>");
		// Html.fromHtml turns the inserted tags into bold spans, so a result such as "Monday,
		// <b>5. May</b>" followed by the year shows only day and month in bold.
		text.setText(Html.fromHtml(s), TextView.BufferType.SPANNABLE);
	}
	
	protected final void updatePicker(			
			final DatePicker picker, 
			TextView pickerText, 
			Date date, 
			Date minDate, 
			Date maxDate) {
		
		// A null picker and a null label are handled independently. The minimum is the start of
		// minDate's day and the maximum the end of maxDate's day, so both boundary days stay
		// selectable.
		if (picker != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(DateUtil.startOfDay(date));
			picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			picker.setMinDate(DateUtil.startOfDay(minDate).getTime());
			picker.setMaxDate(DateUtil.endOfDay(maxDate).getTime());
		}
		
		if (pickerText != null) {
			setDateText(pickerText, date);
		}
	}
}
