package com.syvovan.apprender;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.syvovan.apprender.tags.CalendarioTAG;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

/**
 * Month calendar: a header with the month (pattern from the dateFormat attribute, "MMMM yyyy" by
 * default) and arrows for the previous and next month, over the weekday names and a grid of 6
 * weeks. Days outside the month are greyed, the pivot date ("today") is coloured, and days with an
 * event carry the marker of the event's tipo. A tapped day is handed to the EventHandler.
 */
public class CalendarView extends LinearLayout {
    private static final int DAYS_COUNT = 42;
    private static final String DATE_FORMAT = "MMMM yyyy";

    public interface EventHandler {
        void onDayPress(Date date);
    }

    private String dateFormat;
    /**
     * The reference day, marked as today.
     */
    private final Calendar pivoteDate = Calendar.getInstance();
    /**
     * Any day of the month shown.
     */
    private final Calendar currentDate = Calendar.getInstance();
    private HashSet<CalendarioTAG> events = new HashSet<>();
    private EventHandler eventHandler;

    private LinearLayout header;
    private TextView txtDate;
    private GridView grid;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CalendarView);
        try {
            dateFormat = ta.getString(R.styleable.CalendarView_dateFormat);
        } finally {
            ta.recycle();
        }
        if (dateFormat == null || dateFormat.isEmpty()) dateFormat = DATE_FORMAT;

        LayoutInflater.from(context).inflate(R.layout.control_calendar, this);
        header = findViewById(R.id.calendar_header);
        txtDate = findViewById(R.id.calendar_date_display);
        grid = findViewById(R.id.calendar_grid);
        ImageView btnPrev = findViewById(R.id.calendar_prev_button);
        ImageView btnNext = findViewById(R.id.calendar_next_button);

        // Weekday names over the grid, starting where the cells start (the locale's first day).
        LinearLayout semana = new LinearLayout(context);
        String[] nombres = new DateFormatSymbols().getShortWeekdays();
        int primero = Calendar.getInstance().getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            TextView dia = new TextView(context);
            dia.setText(nombres[(primero - 1 + i) % 7 + 1]);
            dia.setGravity(Gravity.CENTER);
            dia.setTextColor(ContextCompat.getColor(context, R.color.colorLabelSecundary));
            semana.addView(dia, new LinearLayout.LayoutParams(0, getResources().getDimensionPixelSize(R.dimen.calendario_semana), 1));
        }
        addView(semana, indexOfChild(grid));

        btnPrev.setOnClickListener(v -> {
            currentDate.add(Calendar.MONTH, -1);
            updateCalendar(events);
        });
        btnNext.setOnClickListener(v -> {
            currentDate.add(Calendar.MONTH, 1);
            updateCalendar(events);
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (eventHandler != null) eventHandler.onDayPress((Date) parent.getItemAtPosition(position));
        });
    }

    /**
     * Sets the day shown as today and shows its month.
     */
    public void setPivoteDate(Calendar pivote) {
        pivoteDate.setTimeInMillis(pivote.getTimeInMillis());
        currentDate.setTimeInMillis(pivote.getTimeInMillis());
    }

    public void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Draws the month of currentDate with these events, which are kept for the arrows.
     */
    public void updateCalendar(HashSet<CalendarioTAG> events) {
        this.events = (events == null) ? new HashSet<>() : events;

        ArrayList<Date> cells = new ArrayList<>();
        Calendar calendar = (Calendar) currentDate.clone();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Back to the first day of the week holding the 1st.
        int antes = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -antes);
        while (cells.size() < DAYS_COUNT) {
            cells.add(calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        grid.setAdapter(new CalendarAdapter(getContext(), cells));
        txtDate.setText(new SimpleDateFormat(dateFormat).format(currentDate.getTime()));
        header.setBackgroundColor(ContextCompat.getColor(getContext(), getSeasonColor(currentDate.get(Calendar.MONTH))));
    }

    private static int getSeasonColor(int month) {
        switch (month) {
            case Calendar.MARCH: case Calendar.APRIL: case Calendar.MAY:
                return R.color.spring;
            case Calendar.JUNE: case Calendar.JULY: case Calendar.AUGUST:
                return R.color.summer;
            case Calendar.SEPTEMBER: case Calendar.OCTOBER: case Calendar.NOVEMBER:
                return R.color.fall;
            default:
                return R.color.winter;
        }
    }

    /**
     * Marker of an event day by tipo: the message kinds (A aviso, CI ciclo, C cita, P pago,
     * T tarea); "I" (aviso interno) and any other tipo take the notice marker.
     */
    private static int getEventDrawable(String tipo) {
        switch (tipo) {
            case "CI": return R.drawable.ic_eventocalendariociclo;
            case "C": return R.drawable.ic_eventocalendariocita;
            case "P": return R.drawable.ic_eventocalendariopago;
            case "T": return R.drawable.ic_eventocalendariotarea;
            default: return R.drawable.ic_eventocalendarioaviso;
        }
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.MONTH) == b.get(Calendar.MONTH)
                && a.get(Calendar.DAY_OF_MONTH) == b.get(Calendar.DAY_OF_MONTH);
    }

    private class CalendarAdapter extends ArrayAdapter<Date> {
        CalendarAdapter(Context context, ArrayList<Date> days) {
            super(context, R.layout.control_calendar_day, days);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView cell = (TextView) ((convertView == null)
                    ? LayoutInflater.from(getContext()).inflate(R.layout.control_calendar_day, parent, false)
                    : convertView);
            Calendar day = Calendar.getInstance();
            day.setTime(getItem(position));

            cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
            cell.setTypeface(null, Typeface.NORMAL);
            cell.setTextColor(Color.BLACK);
            cell.setBackgroundResource(0);

            if (day.get(Calendar.MONTH) != currentDate.get(Calendar.MONTH)
                    || day.get(Calendar.YEAR) != currentDate.get(Calendar.YEAR)) {
                cell.setTextColor(ContextCompat.getColor(getContext(), R.color.greyed_out));
            } else if (isSameDay(day, pivoteDate)) {
                cell.setTypeface(null, Typeface.BOLD);
                cell.setTextColor(ContextCompat.getColor(getContext(), R.color.today));
            }

            Calendar fecha = Calendar.getInstance();
            for (CalendarioTAG event : events) {
                if (event.fecha == null) continue;
                fecha.setTime(event.fecha);
                if (isSameDay(day, fecha)) {
                    cell.setBackgroundResource(getEventDrawable(event.tipo));
                    break;
                }
            }
            return cell;
        }
    }
}
