/*
 * Models one weather quantity as a time series: each nested subclass fixes the display name, unit,
 * column header and printf-style format, and passes them with the caller's values, step, start and
 * source through the private constructor to TimeDependentData. The aggregation methods walk the
 * values in order, stamping value i with dateStart plus i time steps. They drop each value into
 * one of 12 month buckets or 365 day-of-year buckets, pooling all years into the same buckets.
 * getTimeStepUnit decides first whether a series is returned unchanged, bucketed or rejected.
 */
package eu.weldanor.weather.data;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAmount;

/**
 * Representation of a single weather related time series. Time is represented
 * as {@link TemporalAmount} objects, containing time step and time span,
 * either as timed-based {@link java.time.Duration} or date-based
 * {@link Period}.
 * <p>
 * This class also offers some helper methods for calculating monthly averages
 * or sums.
 */
public abstract class WeatherData extends TimeDependentData {

	private static final String DEG_CELSIUS = "°C";
	private static final String WATT_PER_SQUAREMETER = "W/m²";
	/**
	 * Size of every month-indexed array; a value's slot is its month value minus 1, so January is
	 * slot 0 and December slot 11.
	 */
	private static final int MONTHS = 12;
	/**
	 * The day-of-year arrays have 365 slots. Days are counted as in COMMON_YEAR, so 29 February of
	 * a leap year shares the slot of 28 February.
	 */
	private static final int DAYS = 365;
	/**
	 * 2001 is a common year, and LocalDateTime.withYear moves 29 February to 28 February when the
	 * target year has no leap day, so every timestamp maps to a day of year from 1 to 365.
	 */
	private static final int COMMON_YEAR = 2001;

	public static enum AcquisitionMethodWeather {
		SIMULATION, MONITORING, TYPICAL_METEOROLOGICAL_YEAR
	}

	/**
	 * Each subclass below differs only in the fixed name, unit, header and format it hands to the
	 * private constructor; "%.0f" prints whole numbers, while "%.1f" and "%.3f" keep one or three
	 * decimals.
	 */
	public static class DirectNormalIrradiance extends WeatherData {
		public DirectNormalIrradiance(double[] values, TemporalAmount timeStep, LocalDateTime dateStart,
				String dataSource, AcquisitionMethodWeather acquisitionMethod) {
			super(values, "Direct beam normal irradiance", WATT_PER_SQUAREMETER, timeStep, dateStart, dataSource,
					acquisitionMethod, "G_Bn", "%.0f");
		}
	}

	public static class DiffuseHorizontalIrradiance extends WeatherData {
		public DiffuseHorizontalIrradiance(double[] values, TemporalAmount timeStep, LocalDateTime dateStart,
				String dataSource, AcquisitionMethodWeather acquisitionMethod) {
			super(values, "Diffuse horizontal irradiance", WATT_PER_SQUAREMETER, timeStep, dateStart, dataSource,
					acquisitionMethod, "G_Dh", "%.0f");
		}
	}

	public static class GlobalHorizontalIrradiance extends WeatherData {

		/**
		 * The only per-instance extra state among the subclasses;
		 * WeatherDataSet.getIrradianceDataSourceShortDescription reads it.
		 */
		private String shortDescription;

		public GlobalHorizontalIrradiance(double[] values, TemporalAmount timeStep, LocalDateTime dateStart,
				String dataSource, String shortDescription, AcquisitionMethodWeather acquisitionMethod) {
			super(values, "Global horizontal irradiance", WATT_PER_SQUAREMETER, timeStep, dateStart, dataSource,
					acquisitionMethod, "G_h", "%.0f");
			this.shortDescription = shortDescription;
		}

		public String getShortDescription() {
			return shortDescription;
		}
	}

	public static class Gt extends WeatherData {
		public Gt(double[] values, TemporalAmount timeStep, LocalDateTime dateStart, String dataSource,
				AcquisitionMethodWeather acquisitionMethod) {
			super(values, "Global tilted irradiance", WATT_PER_SQUAREMETER, timeStep, dateStart, dataSource,
					acquisitionMethod, "G_t", "%.0f");
		}
	}

	public static class Ncloud extends WeatherData {
		public Ncloud(double[] values, TemporalAmount timeStep, LocalDateTime dateStart, String dataSource,
				AcquisitionMethodWeather acquisitionMethod) {
			super(values, "Cloud cover factor", "-", timeStep, dateStart, dataSource, acquisitionMethod, "NCloud",
					"%.0f");
		}
	}

	public static class AtmosphericPressure extends WeatherData {
		public AtmosphericPressure(double[] values, TemporalAmount timeStep, LocalDateTime dateStart, String dataSource,
				AcquisitionMethodWeather acquisitionMethod) {
			super(values, "Atmospheric pressure", "Pa", timeStep, dateStart, dataSource, acquisitionMethod, "Patm",
					"%.0f");
		}
	}

	public static class Precipitation extends WeatherData {
		public Precipitation(double[] values, TemporalAmount timeStep, LocalDateTime dateStart, String dataSource,
				AcquisitionMethodWeather acquisitionMethod) {
			super(values, "Precipitation", "mm/h", timeStep, dateStart, dataSource, acquisitionMethod, "Precip",
					"%.1f");
		}
	}

	public static class RelativeHumidity extends WeatherData {
		public RelativeHumidity(double[] values, TemporalAmount timeStep, LocalDateTime dateStart, String dataSource,
				AcquisitionMethodWeather acquisitionMethod) {
			super(values, "Relative Humidity", "%", timeStep, dateStart, dataSource, acquisitionMethod, "RH", "%.0f");
		}
	}

	public static class Snow extends WeatherData {
		public Snow(double[] values, TemporalAmount timeStep, LocalDateTime dateStart, String dataSource,
				AcquisitionMethodWeather acquisitionMethod) {
			super(values, "Snow Depth", "m", timeStep, dateStart, dataSource, acquisitionMethod, "Snow", "%.3f");
		}
	}

	public static class AmbientTemperature extends WeatherData {
		public AmbientTemperature(double[] values, TemporalAmount timeStep, LocalDateTime dateStart, String dataSource,
				AcquisitionMethodWeather acquisitionMethod) {
			super(values, "Ambient temperature", DEG_CELSIUS, timeStep, dateStart, dataSource, acquisitionMethod, "Ta",
					"%.1f");
		}
	}

	public static class DewPointTemperature extends WeatherData {
		public DewPointTemperature(double[] values, TemporalAmount timeStep, LocalDateTime dateStart, String dataSource,
				AcquisitionMethodWeather acquisitionMethod) {
			super(values, "Dew point temperature", DEG_CELSIUS, timeStep, dateStart, dataSource, acquisitionMethod,
					"Tdp", "%.1f");
		}
	}

	public static class SkyTemperature extends WeatherData {
		public SkyTemperature(double[] values, TemporalAmount timeStep, LocalDateTime dateStart, String dataSource,
				AcquisitionMethodWeather acquisitionMethod) {
			super(values, "Sky temperature", DEG_CELSIUS, timeStep, dateStart, dataSource, acquisitionMethod, "Tsky",
					"%.1f");
		}
	}

	public static class WindDirection extends WeatherData {
		public WindDirection(double[] values, TemporalAmount timeStep, LocalDateTime dateStart, String dataSource,
				AcquisitionMethodWeather acquisitionMethod) {
			super(values, "Wind direction", "°", timeStep, dateStart, dataSource, acquisitionMethod, "Wdir", "%.0f");
		}
	}

	public static class WindSpeed extends WeatherData {
		public WindSpeed(double[] values, TemporalAmount timeStep, LocalDateTime dateStart, String dataSource,
				AcquisitionMethodWeather acquisitionMethod) {
			super(values, "Wind speed", "m/s", timeStep, dateStart, dataSource, acquisitionMethod, "Wspeed", "%.1f");
		}
	}

	/**
	 * Unlike the other subclasses, the caller supplies the name and unit, and the header and
	 * format are fixed to "?" and "%f".
	 */
	public static class Generic extends WeatherData {
		public Generic(double[] values, String name, String unit, TemporalAmount timeStep, LocalDateTime dateStart,
				String dataSource, AcquisitionMethodWeather acquisitionMethod) {
			super(values, name, unit, timeStep, dateStart, dataSource, acquisitionMethod, "?", "%f");
		}
	}

	/**
	 * Not final, unlike the fields inherited from TimeDependentData, so setAcquisitionMethod can
	 * change it after construction.
	 */
	private AcquisitionMethodWeather acquisitionMethod;

	/**
	 * Being private, this constructor can only be called from the nested subclasses above. It
	 * takes acquisitionMethod before header and format, while the superclass has no such slot, so
	 * argument order differs between the two.
	 */
	private WeatherData(double[] values, String name, String unit, TemporalAmount timeStep, LocalDateTime dateStart,
			String dataSource, AcquisitionMethodWeather acquisitionMethod, String header, String format) {
		super(values, name, unit, timeStep, dateStart, dataSource, header, format);
		this.acquisitionMethod = acquisitionMethod;
	}

	/**
	 * Returns the yearly average. Different timespans are taken into account by
	 * rounding down the the lowest integer
	 * <p>
	 * (After rounding: Timespan < 1 Year => Error!)
	 */
	public double getYearlyAverage() {

		double sumOverYear = 0.0;
		// The span comes from getDateEnd, so it grows with the number of values: 8760 hourly
		// values from 2001-01-01 00:00 end at 2002-01-01 00:00, one full year, while from
		// 2004-01-01 they end at 2004-12-31 and give zero years.
		Period timeSpan = getTimeSpanPeriod();
		int numberOfYears = timeSpan.getYears();
		int timeStepsPerYear;

		if (numberOfYears >= 1) {
			if (isTimeStepTimeBased()) {
				// For a Duration step, steps per year count minutes over 365 days: a one-hour step
				// gives 525600 / 60 = 8760.
				timeStepsPerYear = (int) (DAYS * 24 * 60 / ((Duration) timeStep).toMinutes());
			} else {
				// For a Period step, steps per year come from months: P1M gives 12 / 1 = 12 and
				// P1Y gives 12 / 12 = 1.
				timeStepsPerYear = (int) (MONTHS / ((Period) timeStep).toTotalMonths());
			}
			// Only whole years are used, so 14 months of hourly data read just the first 8760
			// values. Each value is divided by the year count, and the total is divided by steps
			// per year, which gives the plain mean: two years hourly yields sum / (2 × 8760).
			for (int i = 0; i < numberOfYears * timeStepsPerYear; i++) {
				sumOverYear += values[i] / numberOfYears;
			}
		} else {
			throw new IllegalArgumentException("Variable time span is shorter than 1 year");
		}

		return sumOverYear / timeStepsPerYear;
	}

	/**
	 * Returns the monthly average values from monthly or shorter-than-month time
	 * steps. If the time step is yearly, an {@link IllegalArgumentException} is
	 * thrown.
	 */
	public double[] getMonthlyAverages() {

		ChronoUnit timeStepUnit = getTimeStepUnit();

		// A yearly step cannot be split into months; a monthly step returns the stored array
		// itself, not a copy, so it may hold more than 12 entries and edits to the result change
		// the series.
		if (timeStepUnit.equals(ChronoUnit.YEARS)) {
			throw new IllegalArgumentException("time step must be equal or shorter to 1 month");
		} else if (timeStepUnit.equals(ChronoUnit.MONTHS)) {
			return values;
		} else // weekly, daily, hourly, and every shorter time step
		{
			int[] valuesPerMonth = new int[MONTHS];
			double[] sumPerMonth = new double[MONTHS];
			LocalDateTime time = dateStart;

			for (int i = 0; i < values.length; i++) {
				int currentMonth = time.getMonthValue();
				valuesPerMonth[currentMonth - 1]++;
				sumPerMonth[currentMonth - 1] += values[i];
				// The timestamp advances after the value is booked, so with hourly data from
				// 2001-01-31 23:00 value 0 lands in January and value 1 in February.
				time = time.plus(timeStep);
			}

			double[] monthlyAverages = new double[MONTHS];
			for (int m = 0; m < MONTHS; m++) {
				// A month that received no values divides 0.0 by 0 and yields NaN.
				monthlyAverages[m] = sumPerMonth[m] / valuesPerMonth[m];
			}
			return monthlyAverages;
		}
	}

	/**
	 * Returns the monthly sums from monthly or shorter-than-month time steps.
	 */
	public double[] getMonthlyTotal() {

		ChronoUnit timeStepUnit = getTimeStepUnit();

		if (timeStepUnit.equals(ChronoUnit.YEARS)) {
			throw new IllegalArgumentException("time step must be equal or shorter to 1 month");
		} else if (timeStepUnit.equals(ChronoUnit.MONTHS)) {
			return values;
		} else // weekly, daily, hourly, and every shorter time step
		{
			double[] sumPerMonth = new double[MONTHS];
			LocalDateTime time = dateStart;
			for (int i = 0; i < values.length; i++) {
				int currentMonth = time.getMonthValue();
				// Months with no data keep the default 0.0, so an empty month is indistinguishable
				// from a month whose values sum to zero.
				sumPerMonth[currentMonth - 1] += values[i];
				time = time.plus(timeStep);
			}
			return sumPerMonth;
		}
	}

	/**
	 * Returns the daily average values from daily or shorter-than-day time steps.
	 */
	public double[] getDailyAverages() {

		ChronoUnit timeStepUnit = getTimeStepUnit();

		// Only a monthly step is rejected here; a daily step returns the stored array unchanged,
		// and every other unit goes to day-of-year bucketing.
		if (timeStepUnit.equals(ChronoUnit.MONTHS)) {
			throw new IllegalArgumentException("time step must be equal or shorter to 1 day");
		} else if (timeStepUnit.equals(ChronoUnit.DAYS)) {
			return values;
		} else // every shorter time step
		{
			// array initialized with 0 values by default
			int[] valuesPerDay = new int[DAYS];
			double[] sumPerDay = new double[DAYS];
			LocalDateTime time = dateStart;

			for (int i = 0; i < values.length; i++) {
				// Example: 2004-02-29 maps to 2001-02-28, day 59, and 2004-03-01 maps to day 60,
				// the same slot as 2001-03-01.
				int currentDay = time.withYear(COMMON_YEAR).getDayOfYear();
				valuesPerDay[currentDay - 1]++;
				sumPerDay[currentDay - 1] += values[i];
				time = time.plus(timeStep);
			}

			double[] dailyAverages = new double[DAYS];
			for (int d = 0; d < DAYS; d++) {
				// A day of year with no values yields NaN.
				dailyAverages[d] = sumPerDay[d] / valuesPerDay[d];
			}
			return dailyAverages;
		}
	}

	/**
	 * Returns the daily sums from daily or shorter-than-day time steps.
	 */
	public double[] getDailyTotal() {

		ChronoUnit timeStepUnit = getTimeStepUnit();

		if (timeStepUnit.equals(ChronoUnit.MONTHS)) {
			throw new IllegalArgumentException("time step must be equal or shorter to 1 day");
		} else if (timeStepUnit.equals(ChronoUnit.DAYS)) {
			return values;
		} else // every shorter time step
		{
			double[] sumPerDay = new double[DAYS];
			LocalDateTime time = dateStart;

			for (int i = 0; i < values.length; i++) {
				// Days with no data keep 0.0.
				int currentDay = time.withYear(COMMON_YEAR).getDayOfYear();
				sumPerDay[currentDay - 1] += values[i];
				time = time.plus(timeStep);
			}
			return sumPerDay;
		}
	}

	/**
	 * Getter for determining highest or lowest value of any time series. Methods
	 * require the input parameters ("MAX" or "MIN" for extrem, "MONTHLY" or
	 * "DAILY" for resolution). Returns null for any other resolution.
	 */
	public double[] getExtremValue(String resolution, String extrem) {

		ChronoUnit timeStepUnit = getTimeStepUnit();

		// The monthly branch does no time-step check, so it buckets any series by the month of
		// each value's timestamp.
		if (resolution.equals("MONTHLY")) {
			LocalDateTime time = dateStart;

			if (extrem.equals("MAX")) {
				double[] extremValue = new double[MONTHS];
				boolean[] seen = new boolean[MONTHS];

				for (int i = 0; i < values.length; i++) {
					int currentMonth = time.getMonthValue();

					// The seen flag lets the first value in a month replace the 0.0 default, so a
					// January holding only -5 and -3 reports -3 rather than 0. Months with no data
					// stay 0.0.
					if (!seen[currentMonth - 1] || values[i] > extremValue[currentMonth - 1]) {
						extremValue[currentMonth - 1] = values[i];
					}
					seen[currentMonth - 1] = true;
					time = time.plus(timeStep);
				}
				return extremValue;
			} else if (extrem.equals("MIN")) {
				double[] extremValue = new double[MONTHS];
				boolean[] seen = new boolean[MONTHS];

				for (int i = 0; i < values.length; i++) {
					int currentMonth = time.getMonthValue();

					if (!seen[currentMonth - 1] || values[i] < extremValue[currentMonth - 1]) {
						extremValue[currentMonth - 1] = values[i];
					}
					seen[currentMonth - 1] = true;
					time = time.plus(timeStep);
				}
				return extremValue;
			} else {
				throw new IllegalArgumentException("Invalid input! Either MIN or MAX");
			}
		} else if (resolution.equals("DAILY")) {
			// Daily extremes reject a monthly step; other units are bucketed by day of year,
			// mapped through COMMON_YEAR.
			if (timeStepUnit.equals(ChronoUnit.MONTHS)) {
				throw new IllegalArgumentException("Data doesnt support daily extrem value output");
			} else {
				LocalDateTime time = dateStart;

				if (extrem.equals("MAX")) {
					double[] extremValue = new double[DAYS];
					boolean[] seen = new boolean[DAYS];

					for (int i = 0; i < values.length; i++) {
						int currentDay = time.withYear(COMMON_YEAR).getDayOfYear();

						// Same first-value rule as the monthly case, applied to the 365
						// day-of-year slots.
						if (!seen[currentDay - 1] || values[i] > extremValue[currentDay - 1]) {
							extremValue[currentDay - 1] = values[i];
						}
						seen[currentDay - 1] = true;
						time = time.plus(timeStep);
					}
					return extremValue;
				} else if (extrem.equals("MIN")) {
					double[] extremValue = new double[DAYS];
					boolean[] seen = new boolean[DAYS];

					for (int i = 0; i < values.length; i++) {
						int currentDay = time.withYear(COMMON_YEAR).getDayOfYear();

						if (!seen[currentDay - 1] || values[i] < extremValue[currentDay - 1]) {
							extremValue[currentDay - 1] = values[i];
						}
						seen[currentDay - 1] = true;
						time = time.plus(timeStep);
					}

					return extremValue;
				} else {
					throw new IllegalArgumentException("Invalid input! Either MIN or MAX");
				}
			}
		}

		else {
			// An unknown resolution returns null, whereas an unknown extrem value throws.
			return null;
		}
	}

	public AcquisitionMethodWeather getAcquisitionMethod() {
		return acquisitionMethod;
	}

	public void setAcquisitionMethod(AcquisitionMethodWeather acquisitionMethod) {
		this.acquisitionMethod = acquisitionMethod;
	}

}
