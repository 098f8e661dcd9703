/*
 * Keeps the YFS_ZIP_CODE_LOCATION table in step with the zip code, country, latitude and longitude
 * on an address element, and counts or empties four safety factor tables. manageZipCodeLocation
 * reads the attributes and looks up matching rows over the connection the environment holds. It
 * then inserts a new row, leaves the row alone when the coordinates match, or updates them with a
 * raised lock id. The count and delete methods each hand a fixed table name to one generic helper
 * that builds its SQL from that name. Failures in the lookup, insert, update, count and delete
 * paths are logged and rethrown as YFSException with an MDATA error code.
 */
package com.zenvenia.om.api;

import com.zenvenia.om.common.GeneralUtils;
import com.zenvenia.om.common.enums.AttributeNamesEnum;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSConnectionHolder;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NonStandardDataUtils extends AbstractCustomAPI {

	private static final YFCLogCategory LOGGER = YFCLogCategory
			.instance(NonStandardDataUtils.class);

	/**
	 * Takes the document's root element as the address and delegates to the element overload.
	 */
	public Document manageZipCodeLocation(YFSEnvironment env, Document address) {
		return manageZipCodeLocation(env, address.getDocumentElement());
	}

	/**
	 * Returns the element's owner document on every path that does not throw, and never changes
	 * the element's attributes, so callers get back what they passed in.
	 */
	public Document manageZipCodeLocation(YFSEnvironment env, Element addressElement) {
		Document address = addressElement.getOwnerDocument();

		String zipCode = addressElement.getAttribute(AttributeNamesEnum.ZipCode
				.name());
		String country = addressElement.getAttribute(AttributeNamesEnum.Country
				.name());

		String latitude = addressElement
				.getAttribute(AttributeNamesEnum.Latitude.name());
		String longitude = addressElement
				.getAttribute(AttributeNamesEnum.Longitude.name());

		// Validate inputs
		boolean isValidInput = GeneralUtils.isValidString(zipCode)
				&& GeneralUtils.isValidString(country)
				&& GeneralUtils.isValidString(latitude)
				&& GeneralUtils.isValidString(longitude);

		// If any of the four values fails isValidString, the table is not touched and the document
		// comes back unchanged. DOM getAttribute returns an empty string, not null, for an absent
		// attribute.
		if (!isValidInput) {
			LOGGER.info("Invalid input or no input. Nothing to do with ZipCodeLocation - Zipcode:"
					+ zipCode
					+ ", Country:"
					+ country
					+ ",Latitude:"
					+ latitude
					+ ",Longitude:" + longitude);
			return address;
		}

		Statement statement = null;
		PreparedStatement prepareSelectStatement = null;
		ResultSet selectResultSet = null;

		try {

			String SELECT_QUERY = "SELECT ZIP_CODE_LOCATION_KEY, ZIP_CODE, CITY, STATE, LONGITUDE, LATITUDE, LOCKID FROM YFS_ZIP_CODE_LOCATION WHERE ZIP_CODE = ? and COUNTRY= ?";

			LOGGER.sqldebug("SELECT_QUERY as prepared stmnt:" + SELECT_QUERY);

			// The environment must also be a YFSConnectionHolder or this cast throws. None of
			// these methods closes or commits the connection, so the writes belong to the caller's
			// transaction.
			YFSConnectionHolder connectionHolder = (YFSConnectionHolder) env;
			Connection connection = connectionHolder.getDBConnection();

			prepareSelectStatement = connection
					.prepareStatement(SELECT_QUERY);
			prepareSelectStatement.setString(1, zipCode);
			prepareSelectStatement.setString(2, country);

			selectResultSet = prepareSelectStatement.executeQuery();

			String existingLatitude = null;
			String existingLongitude = null;
			String existingLockId = null;

			LOGGER.verbose("Select output:" + selectResultSet + " ");

			// When several rows share the zip code and country, each pass overwrites the three
			// values, so the comparison and lock id below come from the last row read.
			if (selectResultSet != null) {
				while (selectResultSet.next()) {
					LOGGER.verbose("reading result one by one: ");

					existingLatitude = selectResultSet.getString("LATITUDE");
					existingLongitude = selectResultSet.getString("LONGITUDE");
					existingLockId = selectResultSet.getString("LOCKID");

					LOGGER.verbose("existing data: " + zipCode + ":"
							+ existingLatitude + ":" + existingLongitude + ";"
							+ existingLockId + "");
				}
			}

			// existingLockId stays null when no row matched, or when the matched row's LOCKID is
			// null. Either way a new row is inserted.
			if (existingLockId == null) {
				String userId = env.getUserId();

				String progId = env.getProgId();

				LOGGER.verbose("Will insert zipcode:" + zipCode + " ");
				insertZipCodeLocation(connection, addressElement, userId, progId);
			} else if (latitude.equalsIgnoreCase(existingLatitude)
					&& longitude.equalsIgnoreCase(existingLongitude)) {
				// The comparison is by string and ignores case only, so stored "40.1" against
				// input "40.10" counts as a change and takes the update branch.
				LOGGER.verbose("No change to the data. No update for zipcode:"
						+ zipCode + " ");
			} else {
				LOGGER.verbose("Will update lat/long for zipcode:" + zipCode
						+ " ");
				// update
				updateZipCodeLocation(connection, latitude, longitude, zipCode,
						country, existingLockId);
			}

		} catch (Exception e) {
			LOGGER.error(
					"Unable to add zipcode location details due to "
							+ e.getMessage(), e);
			// Any failure here, including an SQLException from the insert or update helpers,
			// becomes a YFSException with code MDATA_ERR_001 and the original message as detail.
			throw new YFSException(
					"Unable to add zipcode location details", "MDATA_ERR_001",
					e.getMessage());
		} finally {
			// Close failures are caught and only logged, so they never replace the returned
			// document or an exception already being thrown.
			try {
				if (selectResultSet != null)
					selectResultSet.close();

				if (prepareSelectStatement != null)
					prepareSelectStatement.close();

				if (statement != null)
					statement.close();

			} catch (SQLException e) {
				LOGGER.error(
						"Unable to close resultset/statement object due to "
								+ e.getMessage(), e);
			}
		}

		return address;
	}

	/**
	 * Writes the new coordinates to every row with the given zip code and country, not just the
	 * row the caller read, and sets LOCKID to one more than the value passed in.
	 */
	private void updateZipCodeLocation(final Connection connection,
			final String latitude, final String longitude,
			final String zipCode, final String country, final String existingLockid)
			throws SQLException {
		PreparedStatement prepareUpdateStatement = null;
		try {

			String UPDATE_QUERY = "UPDATE YFS_ZIP_CODE_LOCATION SET LATITUDE = ?, LONGITUDE = ?, LOCKID = ? WHERE ZIP_CODE = ? and COUNTRY = ?";

			LOGGER.sqldebug("Update QUERY:" + UPDATE_QUERY);
			// For example, an existing LOCKID of "3" is written back as 4.
			int lockId = GeneralUtils.convertToInt(existingLockid, 0) + 1;

			prepareUpdateStatement = connection.prepareStatement(UPDATE_QUERY);

			prepareUpdateStatement.setString(1, latitude);
			prepareUpdateStatement.setString(2, longitude);
			prepareUpdateStatement.setInt(3, lockId);
			prepareUpdateStatement.setString(4, zipCode);
			prepareUpdateStatement.setString(5, country);

			prepareUpdateStatement.executeUpdate();

		} finally {
			if (prepareUpdateStatement != null)
				prepareUpdateStatement.close();
		}
	}

	/**
	 * Reads every value again from the element rather than taking them as parameters. Zip code,
	 * country and coordinates were already checked by the caller, but state and city may be absent
	 * here.
	 */
	private void insertZipCodeLocation(final Connection connection,
			final Element addressElement, final String userId, final String progId)
			throws SQLException {

		PreparedStatement prepareInsertStatement = null;
		Statement statement = null;

		try {
			String zipCode = addressElement
					.getAttribute(AttributeNamesEnum.ZipCode.name());
			String country = addressElement
					.getAttribute(AttributeNamesEnum.Country.name());

			String latitude = addressElement
					.getAttribute(AttributeNamesEnum.Latitude.name());
			String longitude = addressElement
					.getAttribute(AttributeNamesEnum.Longitude.name());

			String state = addressElement
					.getAttribute(AttributeNamesEnum.State.name());
			String city = addressElement
					.getAttribute(AttributeNamesEnum.City.name());

			// Missing or invalid state and city are stored as a single space rather than left out
			// of the insert.
			state = GeneralUtils.isValidString(state) ? state : " ";
			city = GeneralUtils.isValidString(city) ? city : " ";

			// The key is the current time formatted to the millisecond as seventeen digits, with
			// the current thread id appended. Inserts in the same millisecond from different
			// threads therefore get different keys.
			String zipCodeLocationKey = GeneralUtils.convertDateToText(new Date(),
					"yyyyMMddHHmmssSSS") + Thread.currentThread().getId();
			String INSERT_QUERY = "INSERT INTO YFS_ZIP_CODE_LOCATION (ZIP_CODE_LOCATION_KEY, ZIP_CODE, STATE, CITY, LATITUDE,"
					+ "LONGITUDE, COUNTRY, CREATEUSERID, MODIFYUSERID, CREATEPROGID, MODIFYPROGID, LOCKID)"
					+ " VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";

			LOGGER.sqldebug("Insert QUERY:" + INSERT_QUERY);

			LOGGER.verbose("Will Insert " + zipCodeLocationKey + ":" + zipCode
					+ ":" + country + ":" + latitude + longitude + ":" + state
					+ ":" + city + ":" + userId + progId + ".");

			prepareInsertStatement = connection
					.prepareStatement(INSERT_QUERY);

			prepareInsertStatement.setString(1, zipCodeLocationKey);

			prepareInsertStatement.setString(2, zipCode);
			prepareInsertStatement.setString(3, state);
			prepareInsertStatement.setString(4, city);
			prepareInsertStatement.setString(5, latitude);
			prepareInsertStatement.setString(6, longitude);
			prepareInsertStatement.setString(7, country);
			// Creator and modifier columns get the same user and program ids. LOCKID starts at
			// "0", which the update path then raises by one on each coordinate change.
			prepareInsertStatement.setString(8, userId);
			prepareInsertStatement.setString(9, userId);
			prepareInsertStatement.setString(10, progId);
			prepareInsertStatement.setString(11, progId);
			prepareInsertStatement.setString(12, "0");

			prepareInsertStatement.executeUpdate();

		} finally {
			if (prepareInsertStatement != null)
				prepareInsertStatement.close();

			if (statement != null)
				statement.close();
		}

	}

	/**
	 * Each of these four wrappers passes one fixed table name to getNumberOfRecordsInTable and
	 * returns its count unchanged.
	 */
	public int getNodeItemSafetyFactorCount(YFSEnvironment env) {
		String tableName = "EXTN_NODE_ITEM_SF";
		int count = getNumberOfRecordsInTable(env, tableName);
		return count;
	}

	public int getCountryItemSafetyFactorCount(YFSEnvironment env) {
		String tableName = "EXTN_CTRY_ITEM_SF";
		int count = getNumberOfRecordsInTable(env, tableName);
		return count;
	}

	public int getNodeCategorySafetyFactorCount(YFSEnvironment env) {
		String tableName = "EXTN_NODE_CTGRY_SF";
		int count = getNumberOfRecordsInTable(env, tableName);
		return count;
	}

	public int getCountryCategorySafetyFactorCount(YFSEnvironment env) {
		String tableName = "EXTN_CTRY_CTGRY_SF";
		int count = getNumberOfRecordsInTable(env, tableName);
		return count;
	}

	/**
	 * Runs SELECT COUNT(*) on the named table and returns TOTAL_COUNT. The result is 0 when no row
	 * comes back. The name is appended to the SQL text as is, so it must be a bare table name.
	 */
	public int getNumberOfRecordsInTable(YFSEnvironment env, String tableName) {
		YFSConnectionHolder connectionHolder = (YFSConnectionHolder) env;
		Connection connection = connectionHolder.getDBConnection();

		PreparedStatement prepareSelectStatement = null;
		Statement statement = null;
		ResultSet selectResultSet = null;

		int count = 0;
		try {
			String SELECT_QUERY = "SELECT COUNT(*) AS TOTAL_COUNT FROM "
					+ tableName;
			LOGGER.sqldebug("Select QUERY:" + SELECT_QUERY);

			prepareSelectStatement = connection.prepareStatement(SELECT_QUERY);
			selectResultSet = prepareSelectStatement.executeQuery();

			LOGGER.verbose("Select output for table: " + tableName + " is ::"
					+ selectResultSet + " ");
			if (selectResultSet != null) {
				while (selectResultSet.next()) {
					count = selectResultSet.getInt("TOTAL_COUNT");
				}
			}
		} catch (Exception e) {
			LOGGER.error(
					"Unable to select from " + tableName + "  due to "
							+ e.getMessage(), e);
			// A failed query or read is logged and rethrown with code MDATA_ERR_003.
			throw new YFSException("Unable to select from " + tableName
					+ " due to ", "MDATA_ERR_003", e.getMessage());
		} finally {
			try {
				if (selectResultSet != null) {
					selectResultSet.close();
				}

				if (prepareSelectStatement != null) {
					prepareSelectStatement.close();
				}

				if (statement != null) {
					statement.close();
				}

			} catch (SQLException e) {
				LOGGER.error(
						"Unable to close resultset/statement object due to "
								+ e.getMessage(), e);
			}
		}

		LOGGER.verbose("Number of records in table: " + tableName + " is :"
				+ count + ".");
		return count;
	}

	/**
	 * Each of these four wrappers empties one fixed table through deleteAllEntriesFromTable.
	 */
	public void deleteAllNodeItemSafetyFactor(YFSEnvironment env) {
		String tableName = "EXTN_NODE_ITEM_SF";
		deleteAllEntriesFromTable(env, tableName);
	}

	public void deleteAllCountryItemSafetyFactor(YFSEnvironment env) {
		String tableName = "EXTN_CTRY_ITEM_SF";
		deleteAllEntriesFromTable(env, tableName);
	}

	public void deleteAllNodeCategorySafetyFactor(YFSEnvironment env) {
		String tableName = "EXTN_NODE_CTGRY_SF";
		deleteAllEntriesFromTable(env, tableName);
	}

	public void deleteAllCountryCategorySafetyFactor(YFSEnvironment env) {
		String tableName = "EXTN_CTRY_CTGRY_SF";
		deleteAllEntriesFromTable(env, tableName);
	}

	/**
	 * Issues DELETE with no WHERE clause, so every row of the named table is removed within the
	 * caller's transaction. A failure is logged and rethrown with code MDATA_ERR_004.
	 */
	public void deleteAllEntriesFromTable(YFSEnvironment env, String tableName) {
		YFSConnectionHolder connectionHolder = (YFSConnectionHolder) env;
		Connection connection = connectionHolder.getDBConnection();

		PreparedStatement prepareDeleteStatement = null;
		Statement statement = null;

		try {
			String DELETE_QUERY = "DELETE FROM " + tableName;
			LOGGER.sqldebug("Delete QUERY:" + DELETE_QUERY);

			prepareDeleteStatement = connection.prepareStatement(DELETE_QUERY);
			prepareDeleteStatement.execute();
		} catch (Exception e) {
			LOGGER.error(
					"Unable to complete " + tableName + " deletion due to "
							+ e.getMessage(), e);
			throw new YFSException("Unable to complete " + tableName
					+ " deletion ", "MDATA_ERR_004", e.getMessage());
		} finally {
			try {
				if (prepareDeleteStatement != null) {
					prepareDeleteStatement.close();
				}

				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
				LOGGER.error(
						"Unable to close resultset/statement object due to "
								+ e.getMessage(), e);
			}
		}
	}

	/**
	 * Prints the current time in the same seventeen-digit pattern that forms the first part of
	 * each zip code location key.
	 */
	public static void main(String[] args) {
		System.out.println("date:"
				+ GeneralUtils.convertDateToText(new Date(),
						"yyyyMMddHHmmssSSS"));
	}

}
