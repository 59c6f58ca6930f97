/*
 * Checks the summaries that WeatherData.Generic derives from a value array, a time step and a
 * start time. These are the yearly, monthly and daily averages and totals, the monthly and daily
 * extremes, the end date and span, and the unit named for the step. The hourly series for 2005 and
 * for leap year 2020 hold month or day numbers as values, so each expected result can be worked
 * out by hand. Series that are too short, or whose steps are too coarse for the result asked for,
 * must be refused.
 */
package eu.weldanor.weather.data;

import eu.weldanor.weather.data.WeatherData.AcquisitionMethodWeather;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAmount;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class WeatherDataTest {

    private static final LocalDateTime START = LocalDateTime.of(2005, 1, 1, 0, 0);

    /**
     * Every series starts at midnight on 1 January 2005, a common year, so 8760 hourly values fill
     * it exactly.
     */
    private static WeatherData series(double[] values, TemporalAmount timeStep) {
        return new WeatherData.Generic(values, "test", "-", timeStep, START, "test",
                AcquisitionMethodWeather.SIMULATION);
    }

    /** One hourly year of 2005 whose values are the month numbers. */
    private static WeatherData monthNumbers() {
        double[] values = new double[8760];
        LocalDateTime time = START;
        // Each hour holds its month number, so a month's average equals that number and its total
        // is the number times the month's hours.
        for (int h = 0; h < values.length; h++, time = time.plusHours(1)) {
            values[h] = time.getMonthValue();
        }
        return series(values, Duration.ofHours(1));
    }

    @Test
    void summarisesAnHourlyYear() {
        WeatherData w = monthNumbers();
        // Days times 24 for each month of 2005, with 672 for February's 28 days.
        double[] hoursPerMonth = {744, 672, 744, 720, 744, 720, 744, 744, 720, 744, 720, 744};
        double sum = 0;
        for (int m = 0; m < 12; m++) {
            sum += (m + 1) * hoursPerMonth[m];
        }
        // Each month number is weighted by its hours: (744 × 46 + 672 × 2 + 720 × 30) / 8760 =
        // 57168 / 8760 ≈ 6.53, not the plain 6.5.
        assertEquals(sum / 8760, w.getYearlyAverage(), 1e-9);
        assertArrayEquals(new double[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, w.getMonthlyAverages(), 1e-9);
        // Value 2 over February's 672 hours gives a total of 1344.
        assertEquals(2 * 672, w.getMonthlyTotal()[1]);
        assertEquals(365, w.getDailyAverages().length);
        // Slot 31 is the 32nd day, 1 February, whose hours all hold 2. Slot 364 is 31 December: 24
        // hours of 12 add up to 288.
        assertEquals(2, w.getDailyAverages()[31]);
        assertEquals(12 * 24, w.getDailyTotal()[364]);
        // 8760 one-hour steps from the start land exactly on the next New Year, so the span reads
        // as one year or 365 days.
        assertEquals(LocalDateTime.of(2006, 1, 1, 0, 0), w.getDateEnd());
        assertEquals(Period.ofYears(1), w.getTimeSpanPeriod());
        assertEquals(Duration.ofDays(365), w.getTimeSpanDuration());
    }

    @Test
    void findsMonthlyAndDailyExtremes() {
        double[] pattern = {1, 5, 3, 4};
        double[] values = new double[8760];
        // January's hours cycle through 1, 5, 3, 4 and February's through -1, -5, -3, -4. March
        // onwards stays 0, so those months have extremes of 0.
        for (int h = 0; h < 31 * 24; h++) {
            values[h] = pattern[h % 4];
            values[h + 31 * 24] = -pattern[h % 4]; // February, below zero
        }
        WeatherData w = series(values, Duration.ofHours(1));
        double[] max = w.getExtremValue("MONTHLY", "MAX");
        double[] min = w.getExtremValue("MONTHLY", "MIN");
        // Index 3 is April, which holds only zeros.
        assertArrayEquals(new double[] {5, -1, 0, 1, -5, 0}, new double[] {max[0], max[1], max[3], min[0], min[1], min[3]});
        max = w.getExtremValue("DAILY", "MAX");
        min = w.getExtremValue("DAILY", "MIN");
        // Daily index 40 is 10 February, inside the negative month.
        assertArrayEquals(new double[] {5, -1, 1, -5}, new double[] {max[0], max[40], min[0], min[40]});
        // Only MAX and MIN are accepted; AVG throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> w.getExtremValue("DAILY", "AVG"));
    }

    @Test
    void binsTheDaysOfALeapYearLikeThoseOfACommonYear() {
        // 2020 has 366 days, so 8784 hours, each holding its day of the month.
        double[] values = new double[8784];
        LocalDateTime time = LocalDateTime.of(2020, 1, 1, 0, 0);
        for (int h = 0; h < values.length; h++, time = time.plusHours(1)) {
            values[h] = time.getDayOfMonth();
        }
        WeatherData w = new WeatherData.Generic(values, "test", "-", Duration.ofHours(1),
                LocalDateTime.of(2020, 1, 1, 0, 0), "test", AcquisitionMethodWeather.SIMULATION);
        // Slot 58 is 28 February, which 29 February joins; slot 59 is 1 March.
        assertArrayEquals(new double[] {28.5, 1, 31}, new double[] {w.getDailyAverages()[58],
                w.getDailyAverages()[59], w.getDailyAverages()[364]});
        // 31 December still falls in slot 364, so 365 slots cover 366 days: 24 hours of 31 add up
        // to 744.
        assertEquals(31 * 24, w.getDailyTotal()[364]);
        // Slot 58 holds the 48 hours of 28 and 29 February, so its maximum is 29 and its minimum
        // 28.
        assertEquals(29, w.getExtremValue("DAILY", "MAX")[58]);
        assertEquals(28, w.getExtremValue("DAILY", "MIN")[58]);
    }

    @Test
    void refusesYearlyAverageOfLessThanAYear() {
        // 100 hours is far short of a year.
        WeatherData w = series(new double[100], Duration.ofHours(1));
        assertThrows(IllegalArgumentException.class, w::getYearlyAverage);
    }

    @Test
    void monthlyStepsKeepTheirValuesAndRefuseDailyResults() {
        double[] monthly = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        // Twelve one-month steps from January 2005 end on 1 January 2006.
        WeatherData w = series(monthly, Period.ofMonths(1));
        assertEquals(6.5, w.getYearlyAverage(), 1e-9);
        // assertEquals on two arrays compares them by identity, unlike assertArrayEquals.
        assertEquals(monthly, w.getMonthlyAverages());
        assertEquals(LocalDateTime.of(2006, 1, 1, 0, 0), w.getDateEnd());
        assertThrows(IllegalArgumentException.class, w::getDailyAverages);
        // With a one-year step even monthly totals are refused.
        assertThrows(IllegalArgumentException.class, () -> series(monthly, Period.ofYears(1)).getMonthlyTotal());
    }

    @Test
    void namesTheUnitOfTheTimeStep() {
        // In these cases the largest unit the step reaches gives the name: 1 year 2 months is
        // YEARS, 7 days is DAYS, 90 minutes is HOURS. A zero period is refused.
        assertEquals(ChronoUnit.YEARS, series(new double[1], Period.of(1, 2, 0)).getTimeStepUnit());
        assertEquals(ChronoUnit.MONTHS, series(new double[1], Period.ofMonths(1)).getTimeStepUnit());
        assertEquals(ChronoUnit.DAYS, series(new double[1], Period.ofDays(7)).getTimeStepUnit());
        assertThrows(IllegalArgumentException.class, () -> series(new double[1], Period.ZERO).getTimeStepUnit());
        assertEquals(ChronoUnit.HOURS, series(new double[1], Duration.ofMinutes(90)).getTimeStepUnit());
        assertEquals(ChronoUnit.MINUTES, series(new double[1], Duration.ofMinutes(15)).getTimeStepUnit());
        assertEquals(ChronoUnit.SECONDS, series(new double[1], Duration.ofSeconds(30)).getTimeStepUnit());
        assertEquals(ChronoUnit.MILLIS, series(new double[1], Duration.ofMillis(500)).getTimeStepUnit());
    }
}
