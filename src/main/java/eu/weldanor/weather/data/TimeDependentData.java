package eu.weldanor.weather.data;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAmount;

/**
 * general representation of the data which depends on a certain sequence of time
 *
 */

public class TimeDependentData {

	/**
	 * The array is stored and returned by reference, so a caller's changes to it show up in every
	 * derived result.
	 */
	protected final double[] values;
	String name;
	String unit;

	// Time step of input data - e.g. Duration: (PT1H) or Period: (P1Y) for yearly
	// time steps
	protected final TemporalAmount timeStep;
	// Beginning date of input data
	protected final LocalDateTime dateStart;
	protected final String dataSource;
	protected final String header;
	protected final String format;

	public TimeDependentData(double[] values, String name, String unit, TemporalAmount timeStep,
			LocalDateTime dateStart, String dataSource, String header, String format) {
		this.values = values;
		this.name = name;
		this.unit = unit;
		this.timeStep = timeStep;
		this.dateStart = dateStart;
		this.dataSource = dataSource;
		this.header = header;
		this.format = format;
	}

	/**
	 * Returns the {@link ChronoUnit} corresponding to the time step of the input
	 * data ({@link #timeStep}).
	 * <p>
	 * Unsupported values of {@link #timeStep} lead to an
	 * {@link IllegalArgumentException}.
	 */
	public ChronoUnit getTimeStepUnit() {

		ChronoUnit timeStepUnit = null;

		// A Duration's units start with SECONDS (time-based) and a Period's with YEARS
		// (date-based), so this test picks the branch by the step's type, not its value.
		if (timeStep.getUnits().get(0).isDateBased()) {
			// The largest non-zero field wins. P1Y2M gives YEARS, P7D gives DAYS, and P0D throws.
			if (timeStep.get(ChronoUnit.YEARS) >= 1L) {
				timeStepUnit = ChronoUnit.YEARS;
			} else if (timeStep.get(ChronoUnit.MONTHS) >= 1L) {
				timeStepUnit = ChronoUnit.MONTHS;
			} else if (timeStep.get(ChronoUnit.DAYS) >= 1L) {
				timeStepUnit = ChronoUnit.DAYS;
			} else {
				throw new IllegalArgumentException("Illegal period based time Step");
			}
		} else if (timeStep.getUnits().get(0).isTimeBased()) {
			// Only the whole-seconds part counts. PT1H (3600 s) and PT90M give HOURS, PT30S gives
			// SECONDS, and PT0.5S gives MILLIS.
			if (timeStep.get(ChronoUnit.SECONDS) >= 3600L) {
				timeStepUnit = ChronoUnit.HOURS;
			} else if (timeStep.get(ChronoUnit.SECONDS) >= 60L) {
				timeStepUnit = ChronoUnit.MINUTES;
			} else if (timeStep.get(ChronoUnit.SECONDS) >= 1L) {
				timeStepUnit = ChronoUnit.SECONDS;
			} else {
				timeStepUnit = ChronoUnit.MILLIS;
			}
		}

		return timeStepUnit;
	}

	/**
	 * Returns true, if the time step is a {@link Duration}, i.e. based on
	 * {@link java.time.temporal.TemporalUnit#isTimeBased()}.
	 */
	public boolean isTimeStepTimeBased() {
		return timeStep.getUnits().get(0).isTimeBased();
	}

	/**
	 * Returns true, if the time step is a {@link Period}, i.e. based on
	 * {@link java.time.temporal.TemporalUnit#isDateBased()}
	 */
	public boolean isTimeStepDateBased() {
		return timeStep.getUnits().get(0).isDateBased();
	}

	/**
	 * Returns the end date of the time series, i.e. the start date plus the time
	 * step multiplied by the number of entries. Depends on the time step and the
	 * time span.
	 */
	public LocalDateTime getDateEnd() {

		LocalDateTime dateEnd = null;

		// DAYS is not time-based, so daily steps take the Period branch.
		if (getTimeStepUnit().isTimeBased()) {
			Duration d = Duration.from(timeStep);
			// The series covers values.length steps, so the end lies one step past the last
			// sample. For example, 8760 hourly values starting at midnight on 1 January of a
			// non-leap year end at midnight on the next 1 January. multipliedBy throws
			// ArithmeticException on overflow.
			Duration timeSpan = d.multipliedBy(values.length);
			dateEnd = dateStart.plus(timeSpan);
		} else {
			Period p = Period.from(timeStep);
			Period timeSpan = p.multipliedBy(values.length);
			dateEnd = dateStart.plus(timeSpan);
		}

		return dateEnd;
	}

	/**
	 * Returns the time span in between first and last date of the times series as a
	 * {@link Duration}.
	 */
	public Duration getTimeSpanDuration() {
		return Duration.between(dateStart, getDateEnd());
	}

	/**
	 * Returns the time span in between first and last date of the times series as a
	 * {@link Period}.
	 */
	public Period getTimeSpanPeriod() {
		// Only dates are compared, so times of day are dropped. A span from midnight to noon of
		// the next day gives P1D.
		return Period.between(dateStart.toLocalDate(), getDateEnd().toLocalDate());
	}

	public double[] getValues() {
		return values;
	}

	public String getName() {
		return name;
	}

	public String getHeader() {
		return header;
	}

	public String getFormat() {
		return format;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getDataSource() {
		return dataSource;
	}

	public LocalDateTime getDateStart() {
		return dateStart;
	}

	public TemporalAmount getTimeStep() {
		return timeStep;
	}
}
