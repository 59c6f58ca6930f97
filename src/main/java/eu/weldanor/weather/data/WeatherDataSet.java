/*
 * Groups the weather series of one site with its coordinates and altitude, and looks up the
 * nearest WeatherStation once during construction. That station supplies the fallback location
 * name and the time zone, and the lookup can fail with an IOException, which aborts construction.
 * The series are stored exactly as passed, without checks on their length, step or start. Only the
 * sky temperature and the station reference are non-final, and only the sky temperature has a
 * setter.
 */
package eu.weldanor.weather.data;

import java.io.IOException;
import java.util.Optional;

import eu.weldanor.weather.data.WeatherData.AmbientTemperature;
import eu.weldanor.weather.data.WeatherData.AtmosphericPressure;
import eu.weldanor.weather.data.WeatherData.DewPointTemperature;
import eu.weldanor.weather.data.WeatherData.DiffuseHorizontalIrradiance;
import eu.weldanor.weather.data.WeatherData.DirectNormalIrradiance;
import eu.weldanor.weather.data.WeatherData.GlobalHorizontalIrradiance;
import eu.weldanor.weather.data.WeatherData.Ncloud;
import eu.weldanor.weather.data.WeatherData.Precipitation;
import eu.weldanor.weather.data.WeatherData.RelativeHumidity;
import eu.weldanor.weather.data.WeatherData.SkyTemperature;
import eu.weldanor.weather.data.WeatherData.Snow;
import eu.weldanor.weather.data.WeatherData.WindDirection;
import eu.weldanor.weather.data.WeatherData.WindSpeed;

/**
 * The weather data set container holds the weather time series of one
 * location.
 * <p>
 * Requires latitude and longitude to find the nearest weather station. If no
 * location name is given, the name of the nearest weather station is used.
 * <p>
 * The sky temperature (tsky) may be null at construction and set later.
 *
 */

public class WeatherDataSet {

	private final String locationName;
	private final double latitude;
	private final double longitude;
	private final double altitude;
	private final GlobalHorizontalIrradiance ghi;
	private final DiffuseHorizontalIrradiance dhi;
	private final DirectNormalIrradiance dni;
	private final Ncloud ncloud;
	private final AtmosphericPressure patm;
	private final Precipitation precipitation;
	private final RelativeHumidity rH;
	private final Snow snow;
	private final AmbientTemperature ta;
	private final DewPointTemperature tdp;
	private SkyTemperature tsky;
	private final WindDirection wdir;
	private final WindSpeed wspeed;
	private WeatherStation nearestWeatherStation;

	public WeatherDataSet(String locName, double latitude, double longitude, double altitude,
			DirectNormalIrradiance dni, DiffuseHorizontalIrradiance dhi, GlobalHorizontalIrradiance ghi, Ncloud ncloud,
			AtmosphericPressure patm, Precipitation precipitation, RelativeHumidity rH, Snow snow,
			AmbientTemperature ta, DewPointTemperature tdp, SkyTemperature tsky, WindDirection wdir, WindSpeed wspeed)
			throws IOException {
		this.latitude = latitude;
		this.longitude = longitude;
		// The lookup must run before locationName is assigned, because the fallback name comes
		// from the station it returns.
		nearestWeatherStation = WeatherStation.findNearest(latitude, longitude);
		// A null locName falls back to the station name; any non-null name is kept as given.
		locationName = Optional.ofNullable(locName).orElse(nearestWeatherStation.name);
		this.altitude = altitude;
		this.ghi = ghi;
		this.dhi = dhi;
		this.dni = dni;
		this.ncloud = ncloud;
		this.patm = patm;
		this.precipitation = precipitation;
		this.rH = rH;
		this.snow = snow;
		this.ta = ta;
		this.tdp = tdp;
		this.tsky = tsky;
		this.wdir = wdir;
		this.wspeed = wspeed;
	}

	/**
	 * The only series that can be replaced after construction, for example once it has been
	 * computed from other series.
	 */
	public void setTsky(SkyTemperature tsky) {
		this.tsky = tsky;
	}

	public String getLocation() {
		return locationName;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	/**
	 * The time zone comes from the nearest station, not from the stored coordinates.
	 */
	public Float getTimeZone() {
		return nearestWeatherStation.timezone;
	}

	public DirectNormalIrradiance getDirectNormalIrradiance() {
		return dni;
	}

	public DiffuseHorizontalIrradiance getGlobalDiffuseIrradiance() {
		return dhi;
	}

	public GlobalHorizontalIrradiance getGlobalHorizontalIrradiance() {
		return ghi;
	}

	public Ncloud getNcloud() {
		return ncloud;
	}

	public AtmosphericPressure getAtmosphericPressure() {
		return patm;
	}

	public Precipitation getPrecipitation() {
		return precipitation;
	}

	public RelativeHumidity getRelativeHumidity() {
		return rH;
	}

	public Snow getSnow() {
		return snow;
	}

	public AmbientTemperature getAmbientTemperature() {
		return ta;
	}

	public DewPointTemperature getDewPointTemperature() {
		return tdp;
	}

	public SkyTemperature getSkyTemperature() {
		return tsky;
	}

	public WindDirection getWindDirection() {
		return wdir;
	}

	public WindSpeed getWindSpeed() {
		return wspeed;
	}

	public String getFilenameFriendlyLocationName() {
		// Spaces become underscores first; then \W+, which in Java matches anything outside
		// letters a–z and A–Z, digits and underscore, is removed. "Mont-Blanc Nord" becomes
		// "MontBlanc_Nord", and accented letters are dropped.
		return locationName.replace(" ", "_").replaceAll("\\W+", "");
	}

	public String getIrradianceDataSourceShortDescription() {
		// Delegates to the global horizontal irradiance series, so that series must have been
		// supplied non-null.
		return this.getGlobalHorizontalIrradiance().getShortDescription();
	}
}
