/*
 * Builds two XML feeds from a spreadsheet: one that creates users and one that creates teams, each
 * a MultiApi document wrapping one API element per user or team. main picks the input workbook and
 * output folder from its arguments and constructs an instance so the static queue-key map is
 * filled. readUsersFromFile then loads the users sheet and the teams sheet into the instance
 * lists. prepareStoreUsersXML formats a per-type user template, adds role groups and imports each
 * result into one combined document; prepareTeamFeedXML does the same for teams and their store
 * nodes. writeXMLFile saves each resulting string under the output folder.
 */
package com.zenvenia.om.test;

import com.zenvenia.om.common.GeneralUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ManageUsers {
	/**
	 * Default input workbook; main replaces it with args[0] when given, and its extension decides
	 * which parser readUsersFromFile uses.
	 */
	public static String inFilePath = "D:\\Projects\\Acme\\MasterDataSetup\\PROD\\EMEIAGoLive\\user_setup\\Users for EMEIA go live 16072018 with all tabs and passwords.xlsx";
	/**
	 * Output folder; it must end with a path separator because writeXMLFile appends the file name
	 * directly, and main adds File.separator when it takes args[1].
	 */
	public static String outFilePath = "D:\\Projects\\Acme\\MasterDataSetup\\PROD\\EMEIAGoLive\\user_setup\\temp\\";
	/**
	 * Name of the file under outFilePath that receives the MultiApi user document; the team
	 * document goes to the next name.
	 */
	public static final String storesFileName = "user_feed_prod.txt";
	public static final String teamsFileName = "team_feed_prod.txt";
	public static final String COUNTRY_CODE_US = "US";
	public static final String MAIL_ORDER_ALERT = "MAIL_ORDER_ALERT";
	/**
	 * Alert names used as keys into queueIDs; the constructor assigns the queue key for each one.
	 */
	public static final String FOREIGN_SCRIPT_ADDRESS_ALERT = "FOREIGN_SCRIPT_ADDRESS_ALERT";
	public static final String LONG_WAIT_OUT_OF_STOCK_ALERT = "LONG_WAIT_OUT_OF_STOCK_ALERT";
	public static final String POTENTIAL_OUT_OF_STOCK_ALERT = "POTENTIAL_OUT_OF_STOCK_ALERT";
	public static final String ADDRESS_TRANSLATION_CHINA = "ADDRESS_TRANSLATION_CHINA";
	public static final String ADDRESS_TRANSLATION_HONGKONG = "ADDRESS_TRANSLATION_HONGKONG";
	public static final String ADDRESS_TRANSLATION_JAPAN = "ADDRESS_TRANSLATION_JAPAN";
	public static final String ADDRESS_TRANSLATION_OTHERS = "ADDRESS_TRANSLATION_OTHERS";
	public static final String ADDRESS_TRANSLATION_RUSSIA = "ADDRESS_TRANSLATION_RUSSIA";
	public static final String ADDRESS_TRANSLATION_SOUTHKOREA = "ADDRESS_TRANSLATION_SOUTHKOREA";
	public static final String ADDRESS_TRANSLATION_TAIWAN = "ADDRESS_TRANSLATION_TAIWAN";

	// Team related XML inputs
	public static final String TEAM_INPUT_TEMPLATE = "<API Name='manageTeam'>"
			+ "<Input>"
			+ "<Team TeamId='%s' Description='%s Acme' DocumentTypeAccessMode='01' EnterpriseAccessMode='01' OrganizationCode='DEFAULT' ParentTeamKey='' ShipNodeAccessMode='03' >"
			+ "<TeamEnterpriseList>"
			+ "<TeamEnterprise EnterpriseOrgCode='DEFAULT' />"
			+ "</TeamEnterpriseList>"
			+ "<TeamNodesList/>"
			+ "</Team>"
			+ "</Input>" + "</API>";

	// User related XML inputs

	public static final String HUB_USER_TEMPLATE = "<API FlowName='ProcessUserFeed'>"
			+ "<Input>"
			+ "<User Loginid='%s' Username='%s' Password='%s' MenuId='DEFAULT_MENU' Localecode='%s' OrganizationKey='%s' >"
			+ "<UserGroupLists />" + "</User>" + "</Input>" + "</API>";

	/**
	 * Same attributes as HUB_USER_TEMPLATE: arguments fill the %s slots in order (login ID, user
	 * name, password, locale, store ID), and the store ID becomes OrganizationKey.
	 */
	public static final String LOCAL_STORE_USER_TEMPLATE = "<API FlowName='ProcessUserFeed'>"
			+ "<Input>"
			+ "<User Loginid='%s' Username='%s' Password='%s' MenuId='DEFAULT_MENU' Localecode='%s' OrganizationKey='%s' >"
			+ "<UserGroupLists />" + "</User>" + "</Input>" + "</API>";

	/**
	 * Adds DataSecurityGroupId, filled from the team ID as the sixth argument after the store ID
	 * in OrganizationKey.
	 */
	public static final String MULTI_STORE_USER_TEMPLATE = "<API FlowName='ProcessUserFeed'>"
			+ "<Input>"
			+ "<User Loginid='%s' Username='%s' Password='%s' MenuId='DEFAULT_MENU' Localecode='%s' OrganizationKey='%s' DataSecurityGroupId='%s'>"
			+ "<UserGroupLists />" + "</User>" + "</Input>" + "</API>";

	/**
	 * Organization is fixed to DEFAULT; the seven QueueSubscription slots follow the locale and
	 * take queue keys in the order China, Hong Kong, Japan, Others, Russia, South Korea, Taiwan,
	 * eleven arguments in all.
	 */
	public static final String CCC_ONLY_USER_TEMPLATE = "<API FlowName='ProcessUserFeed'>"
			+ "<Input>"
			+ "<User Loginid='%s' Username='%s' Password='%s' MenuId='DEFAULT_MENU' Localecode='%s' OrganizationKey='DEFAULT'>"
			+ "<QueueSubscriptionList>"
			+ "<QueueSubscription QueueKey='%s' />"
			+ "<QueueSubscription QueueKey='%s' />"
			+ "<QueueSubscription QueueKey='%s' />"
			+ "<QueueSubscription QueueKey='%s' />"
			+ "<QueueSubscription QueueKey='%s' />"
			+ "<QueueSubscription QueueKey='%s' />"
			+ "<QueueSubscription QueueKey='%s' />"
			+ "</QueueSubscriptionList>"
			+ "<UserGroupLists />" + "</User>" + "</Input>" + "</API>";

	/**
	 * Only the four user fields are formatted in: no store, no team and no queue subscriptions.
	 */
	public static final String SBC_ONLY_USER_TEMPLATE = "<API FlowName='ProcessUserFeed'>"
			+ "<Input>"
			+ "<User Loginid='%s' Username='%s' Password='%s' MenuId='DEFAULT_MENU' Localecode='%s' OrganizationKey='DEFAULT'>"
			+ "<UserGroupLists />" + "</User>" + "</Input>" + "</API>";

	/**
	 * DataSecurityGroupId takes the user's team ID, then two queue slots take the long-wait and
	 * potential out-of-stock keys, seven arguments in all; role groups are appended into the empty
	 * UserGroupLists element later.
	 */
	public static final String CONTROL_TOWER_USER_TEMPLATE = "<API FlowName='ProcessUserFeed'>"
			+ "<Input>"
			+ "<User Loginid='%s' Username='%s' Password='%s' MenuId='DEFAULT_MENU' Localecode='%s' OrganizationKey='DEFAULT' DataSecurityGroupId='%s' >"
			+ "<QueueSubscriptionList>"
			+ "<QueueSubscription QueueKey='%s' />"
			+ "<QueueSubscription QueueKey='%s' />"
			+ "</QueueSubscriptionList>"
			+ "<UserGroupLists>"
			+ "</UserGroupLists>"
			+ "</User>"
			+ "</Input>" + "</API>";

	/**
	 * Combines the seven address-translation queue keys with the two out-of-stock keys: five user
	 * arguments, the fifth being the team ID, plus nine keys, fourteen in all, whose count and
	 * order must match the call in prepareStoreUsersXML.
	 */
	public static final String ADMIN_USER_TEMPLATE = "<API FlowName='ProcessUserFeed'>"
			+ "<Input>"
			+ "<User Loginid='%s' Username='%s' Password='%s' MenuId='DEFAULT_MENU' Localecode='%s' OrganizationKey='DEFAULT' DataSecurityGroupId='%s' >"
			+ "<QueueSubscriptionList>"
			+ "<QueueSubscription QueueKey='%s' />"
			+ "<QueueSubscription QueueKey='%s' />"
			+ "<QueueSubscription QueueKey='%s' />"
			+ "<QueueSubscription QueueKey='%s' />"
			+ "<QueueSubscription QueueKey='%s' />"
			+ "<QueueSubscription QueueKey='%s' />"
			+ "<QueueSubscription QueueKey='%s' />"
			+ "<QueueSubscription QueueKey='%s' />"
			+ "<QueueSubscription QueueKey='%s' />"
			+ "</QueueSubscriptionList>"
			+ "<UserGroupLists>"
			+ "</UserGroupLists>"
			+ "</User>"
			+ "</Input>" + "</API>";

	public static final List<String> hubNodes = new ArrayList<String>();
	/**
	 * Static map from alert name to queue key, filled by the constructor; the queue getters read
	 * it, so an instance must exist before any user XML is formatted, or String.format would write
	 * the text null into the subscriptions.
	 */
	public static final Map<String, String> queueIDs = new HashMap<String, String>();

	/**
	 * Rows of the users sheet, appended by readUsersData; reading a sheet a second time would add
	 * each user again.
	 */
	private List<UserData> users = new ArrayList<UserData>();
	/**
	 * Teams grouped from the teams sheet, one entry per distinct team ID, kept in order of first
	 * appearance.
	 */
	private List<TeamData> teams = new ArrayList<TeamData>();

	public ManageUsers() {
		hubNodes.add("GB20");
		hubNodes.add("US20");
		hubNodes.add("CN20");

		// Each alert constant maps to the QueueKey string that is written verbatim into
		// QueueSubscription elements.
		queueIDs.put(FOREIGN_SCRIPT_ADDRESS_ALERT, "2016100313311714406");
		queueIDs.put(LONG_WAIT_OUT_OF_STOCK_ALERT, "20170315024637473029");
		queueIDs.put(POTENTIAL_OUT_OF_STOCK_ALERT, "20170315024724473034");
		queueIDs.put(ADDRESS_TRANSLATION_CHINA, "201802082052212638101");
		queueIDs.put(ADDRESS_TRANSLATION_HONGKONG, "201802082053492638136");
		queueIDs.put(ADDRESS_TRANSLATION_JAPAN, "201802082054362638144");
		queueIDs.put(ADDRESS_TRANSLATION_OTHERS, "201802082055302638152");
		queueIDs.put(ADDRESS_TRANSLATION_RUSSIA, "201802082056122638160");
		queueIDs.put(ADDRESS_TRANSLATION_SOUTHKOREA, "201802082056552638168");
		queueIDs.put(ADDRESS_TRANSLATION_TAIWAN, "201802082057292638176");
	}

	public static void main(String[] args) throws ParserConfigurationException,
			FileNotFoundException, IOException, TransformerException {

		// With no arguments the built-in defaults are used; a second argument gets a separator
		// appended so writeXMLFile can concatenate the file name.
		inFilePath = args.length > 0 ? args[0] : inFilePath;
		outFilePath = args.length > 1 ? args[1] + File.separator : outFilePath;
		// Prints a sample hub-user request with placeholder values, which shows the template's
		// argument order.
		System.out.println("STORE_ONLY_USER_TEMPLATE:"
				+ String.format(HUB_USER_TEMPLATE, "1000", "username",
						"password", "en_GB", "1000"));

		// Constructing the instance fills the static queueIDs map that the user templates depend
		// on.
		ManageUsers storeFeedUtil = new ManageUsers();
		// Reading must come before both prepare calls, because they take the lists this call
		// fills.
		storeFeedUtil.readUsersFromFile(inFilePath);
		String teamsXML = storeFeedUtil.prepareTeamFeedXML(storeFeedUtil.teams);
		String storesXML = storeFeedUtil.prepareStoreUsersXML(storeFeedUtil.users);

		// Both files are written, and the outcome reported below is success only if both writes
		// succeed.
		boolean isWriteSuccess = writeXMLFile(storesXML, storesFileName);
		isWriteSuccess = writeXMLFile(teamsXML, teamsFileName) && isWriteSuccess;
		if (isWriteSuccess) {
			System.out.println("File Written in the Path :" + outFilePath
					+ storesFileName);
			System.out.println("File Written in the Path :" + outFilePath
					+ teamsFileName);
		} else {
			System.out.println("File Write Error !!");
		}
	}

	// Reads a cell as text; a missing cell yields an empty string
	private static Object getData(Row row, int colIndex) {
		Cell cell = row.getCell(colIndex);
		String cellData = "";
		if (cell != null) {
			System.out.println("Cell data type:" + colIndex + ":"
					+ cell.getCellType());
			// Forcing the string type makes getStringCellValue work on numeric cells too, so a
			// store ID typed as a number comes back as text; the type logged above is the cell's
			// type before this change.
			cell.setCellType(Cell.CELL_TYPE_STRING);
			cellData = cell.getStringCellValue();
		} else {
			System.out.println("Invalid data:RowNumber:" + row.getRowNum()
					+ ":Column:" + colIndex);
		}
		return cellData;
	}

	void readUsersFromFile(String storesFilePath)
			throws ParserConfigurationException, FileNotFoundException,
			IOException {
		// Only an xlsx extension, compared case-insensitively, selects the XSSF parser; any other
		// extension, including none, is opened as an older-format HSSF workbook.
		String fileExtension = FilenameUtils.getExtension(storesFilePath);
		System.out.println("File Extension : " + fileExtension);
		Sheet usersSheet = null;
		Sheet teamsSheet = null;
		if (fileExtension.equalsIgnoreCase("xlsx")) {
			Workbook xssfWorkBook;
			xssfWorkBook = new XSSFWorkbook(new FileInputStream(new File(
					storesFilePath)));
			// Sheet indexes are zero-based, so users come from the second sheet, teams from the
			// third, and the first sheet is not read; a workbook with fewer than three sheets
			// makes getSheetAt throw.
			usersSheet = xssfWorkBook.getSheetAt(1);
			teamsSheet = xssfWorkBook.getSheetAt(2);
		} else {
			Workbook hssfWorkBook;
			hssfWorkBook = new HSSFWorkbook(new FileInputStream(new File(
					storesFilePath)));
			usersSheet = hssfWorkBook.getSheetAt(1);
			teamsSheet = hssfWorkBook.getSheetAt(2);
		}

		readUsersData(usersSheet);
		readTeamsData(teamsSheet);
	}

	List<UserData> readUsersData(Sheet sheet) {
		// Fixed column layout of the users sheet: name, login ID, password, locale, roles, type,
		// store ID, team ID.
		int userNameColNum = 0;
		int userIdColNum = 1;
		int passwordColNum = 2;
		int localeColNum = 3;
		int rolesColNum = 4;
		int userTypeColNum = 5;
		int storeIdColNum = 6;
		int teamIdColNum = 7;

		// rowIterator visits only rows that exist in the sheet, so rows never created there
		// produce no user.
		Iterator<Row> rows = sheet.rowIterator();
		Row firstRow = sheet.getRow(0);
		while (rows.hasNext()) {
			firstRow = rows.next();
			int rowNumber = firstRow.getRowNum();
			System.out.println(rowNumber + " : number of columns:"
					+ firstRow.getLastCellNum());
			// Row 0 is treated as the header and skipped; getRowNum is the sheet's own row index,
			// so this holds even when earlier rows are absent.
			if (rowNumber > 0) {
				UserData userData = new UserData();
				userData.userName = (String) getData(firstRow, userNameColNum);

				userData.loginId = (String) getData(firstRow, userIdColNum);
				System.out.println("Code:" + userData.loginId + " "
						+ userData.userName);
				userData.loginId = (String) getData(firstRow, userIdColNum);

				userData.password = (String) getData(firstRow, passwordColNum);
				userData.locale = (String) getData(firstRow, localeColNum);
				// A blank roles cell leaves the default empty list, so that user later gets no
				// UserGroupList elements.
				userData.addRoles((String) getData(firstRow, rolesColNum));
				userData.userType = (String) getData(firstRow, userTypeColNum);
				userData.storeId = (String) getData(firstRow, storeIdColNum);
				userData.teamId = (String) getData(firstRow, teamIdColNum);

				// Every data row is kept here; whether a user's type and IDs are usable is decided
				// later in prepareStoreUsersXML.
				users.add(userData);
			}
		}

		return users;
	}

	List<TeamData> readTeamsData(Sheet sheet) {
		// Teams sheet layout: team ID in the first column and one store ID per row in the second.
		int teamIdColNum = 0;
		int storeIdColNum = 1;
		Iterator<Row> rows = sheet.rowIterator();
		Row firstRow = sheet.getRow(0);
		while (rows.hasNext()) {
			firstRow = rows.next();
			int rowNumber = firstRow.getRowNum();
			System.out.println(rowNumber + " : number of columns:"
					+ firstRow.getLastCellNum());
			if (rowNumber > 0) {
				String teamId = (String) getData(firstRow, teamIdColNum);

				String storeId = (String) getData(firstRow, storeIdColNum);

				TeamData teamData = new TeamData();
				teamData.teamId = teamId;
				// indexOf relies on TeamData.equals comparing team IDs, so rows repeating a team
				// merge into one entry: rows (T1,S1), (T1,S2), (T2,S3) give T1:[S1,S2] and
				// T2:[S3].
				int teamIndex = teams.indexOf(teamData);
				if (teamIndex < 0) {
					teams.add(teamData);
				} else {
					teamData = teams.get(teamIndex);
				}
				// A blank store cell still registers the team but adds no store to it.
				teamData.addStore(storeId);
				System.out.println("Team:" + teamData);
			}
		}
		return teams;
	}

	private String prepareStoreUsersXML(List<UserData> users)
			 {
		// One MultiApi root collects the API element of every accepted user, in sheet order.
		Document createUsersMultiAPIDoc = GeneralUtils
				.createDocument("MultiApi");
		Element createUsersMultiAPIElement = createUsersMultiAPIDoc
				.getDocumentElement();
		for (UserData userData : users) {
			// Build the user XML according to the user type

			String createUserXML = "";
			String loginId = StringEscapeUtils.escapeXml(userData.loginId);
			// The user name, login ID and password are XML-escaped. Locale, store and team IDs go
			// into single-quoted attributes as read, so they must not contain a quote, '<' or '&'.
			String userName = userData.getXMLEscapedUserName();
			String password = StringEscapeUtils.escapeXml(userData.password);
			String locale = userData.locale;
			// At most one type test can match, since each compares case-insensitively against a
			// distinct name; blank or unmatched types fall through to the final branch and are
			// skipped.
			if (userData.isHubUser()) {
				// HubUser
				createUserXML = String.format(HUB_USER_TEMPLATE, loginId,
						userName, password, locale, userData.storeId);
				if (!GeneralUtils.isValidString(userData.storeId)) {
					System.out.println("Invalid data configured for "
							+ StringUtils.rightPad(userData.userType, 20)
							+ ". Store ID missing:" + userData);
					// continue drops this user from the feed, so the log line is the only record
					// of it.
					continue;
				}

				createUserXML = String.format(HUB_USER_TEMPLATE, loginId,
						userName, password, locale, userData.storeId);

			} else if (userData.isLocalStoreUser()) {
				// LocalStoreUser
				if (!GeneralUtils.isValidString(userData.storeId)) {
					System.out.println("Invalid data configured for "
							+ StringUtils.rightPad(userData.userType, 20)
							+ ". Store ID missing:" + userData);
					continue;
				}
				createUserXML = String.format(LOCAL_STORE_USER_TEMPLATE,
						loginId, userName, password, locale, userData.storeId);
			} else if (userData.isMultiStoreUser()) {
				// MultiStoreUser
				// Team ID is required to map user to multiple stores
				if (!GeneralUtils.isValidString(userData.storeId)
						|| !GeneralUtils.isValidString(userData.teamId)) {
					System.out.println("Invalid data configured for "
							+ StringUtils.rightPad(userData.userType, 20)
							+ ". Store ID or Team ID missing:" + userData);
					continue;
				}
				// The team ID fills DataSecurityGroupId, after the store ID that fills
				// OrganizationKey.
				createUserXML = String.format(MULTI_STORE_USER_TEMPLATE,
						loginId, userName, password, locale, userData.storeId,
						userData.teamId);
			} else if (userData.isCallCentreOnlyUser()) {
				// CallCenterUser
				createUserXML = String
						.format(CCC_ONLY_USER_TEMPLATE,
								loginId,
								userName,
								password,
								locale,
								getForeignScriptChinaAlertQueueKey(),
								getForeignScriptHongKongAlertQueueKey(),
								getForeignScriptJapanAlertQueueKey(),
								getForeignScriptOthersAlertQueueKey(),
								getForeignScriptRussiaAlertQueueKey(),
								getForeignScriptSouthKoreaAlertQueueKey(),
								getForeignScriptTaiwanAlertQueueKey());
			} else if (userData.isSBCOnlyUser()) {
				// SBCUser
				createUserXML = String.format(SBC_ONLY_USER_TEMPLATE, loginId,
						userName, password, locale);
			} else if (userData.isControlTowerUser()) {
				// ControlTowerUser
				createUserXML = String.format(CONTROL_TOWER_USER_TEMPLATE,
						loginId, userName, password, locale, userData.teamId,
						getOutOfStockAlertQueueKey(),
						getPotentialOutOfStockAlertQueueKey());
			} else if (userData.isAdminUser()) {
				// AdminUser
				createUserXML = String.format(ADMIN_USER_TEMPLATE, loginId,
						userName, password, locale, userData.teamId,
						getForeignScriptChinaAlertQueueKey(),
						getForeignScriptHongKongAlertQueueKey(),
						getForeignScriptJapanAlertQueueKey(),
						getForeignScriptOthersAlertQueueKey(),
						getForeignScriptRussiaAlertQueueKey(),
						getForeignScriptSouthKoreaAlertQueueKey(),
						getForeignScriptTaiwanAlertQueueKey(),
						getOutOfStockAlertQueueKey(),
						getPotentialOutOfStockAlertQueueKey());
			} else {
				// Reached for blank or unrecognised types; the user's toString masks the password
				// in this log line.
				System.out.println("Invalid data configured for "
						+ StringUtils.rightPad(userData.userType, 20)
						+ ". Unknown user type:" + userData);
				continue;
			}
			System.out.println("Create user XML:" + createUserXML);
			// The formatted string is parsed back into a DOM so that role elements can be added
			// through the DOM API instead of string formatting.
			Document createUserXMLDoc = GeneralUtils
					.convertToDocument(createUserXML);
			Element createUserXMLElement = createUserXMLDoc
					.getDocumentElement();

			// Every user template contains exactly one UserGroupLists element, so this lookup
			// finds the element to fill.
			Element userGroupLists = (Element) GeneralUtils.extractNode(
					createUserXMLDoc, "//UserGroupLists");
			List<String> roles = userData.roles;
			for (String role : roles) {
				Element userGroupNode = createUserXMLDoc
						.createElement("UserGroupList");
				userGroupLists.appendChild(userGroupNode);
				// Each role becomes a UserGroupList child whose UsergroupId is the role; roles "A"
				// and "B" give two children in that order.
				userGroupNode.setAttribute("UsergroupId", role);
			}

			// importNode with deep=true copies the user element and all its children into the
			// MultiApi document, because DOM rejects appending a node owned by another document.
			Node createUserXMLElementImported = createUsersMultiAPIDoc
					.importNode(createUserXMLElement, true);
			createUsersMultiAPIElement.appendChild(createUserXMLElementImported);
		}

		String createUsersMultiAPIXML = GeneralUtils
				.convertDocToString(createUsersMultiAPIDoc);

		return createUsersMultiAPIXML;
	}

	private String prepareTeamFeedXML(List<TeamData> teams) {
		Document teamsMultiAPIDoc = GeneralUtils.createDocument("MultiApi");
		Element teamsMultiAPIElement = teamsMultiAPIDoc.getDocumentElement();
		for (TeamData team : teams) {
			// The team ID fills both TeamId and the start of Description; it is inserted exactly
			// as read, with no escaping.
			String teamInputXML = String.format(TEAM_INPUT_TEMPLATE,
					team.teamId, team.teamId);
			Document teamInputXMLDoc = GeneralUtils
					.convertToDocument(teamInputXML);
			Element teamInputXMLElement = teamInputXMLDoc.getDocumentElement();
			// Each store of the team becomes a TeamNodes element inside this list.
			Element teamNodes = (Element) GeneralUtils.extractNode(
					teamInputXMLDoc, "//TeamNodesList");
			for (String storeId : team.stores) {
				// Same filter as addStore, so a blank store ID never produces a TeamNodes element.
				if (!GeneralUtils.isValidString(storeId)) {
					continue;
				}
				Element teamNode = teamInputXMLDoc.createElement("TeamNodes");
				teamNodes.appendChild(teamNode);
				// ShipnodeKey takes the store ID, so a team with stores S1 and S2 gets two
				// TeamNodes children; a team with no stores is still emitted, with an empty list.
				teamNode.setAttribute("ShipnodeKey", storeId);
			}

			Node parentOrgXMLElementImported = teamsMultiAPIDoc.importNode(
					teamInputXMLElement, true);
			teamsMultiAPIElement.appendChild(parentOrgXMLElementImported);
		}
		String teamsInputXML = GeneralUtils.convertDocToString(teamsMultiAPIDoc);
		return teamsInputXML;
	}

	private static String getMailOrderAlertQueueKey() {
		return queueIDs.get(MAIL_ORDER_ALERT);
	}

	/**
	 * Each of these getters looks up one alert in queueIDs; these seven feed the
	 * address-translation subscriptions of the call-centre and admin templates, in this order.
	 */
	private static String getForeignScriptChinaAlertQueueKey() {
		return queueIDs.get(ADDRESS_TRANSLATION_CHINA);
	}

	private static String getForeignScriptHongKongAlertQueueKey() {
		return queueIDs.get(ADDRESS_TRANSLATION_HONGKONG);
	}

	private static String getForeignScriptJapanAlertQueueKey() {
		return queueIDs.get(ADDRESS_TRANSLATION_JAPAN);
	}

	private static String getForeignScriptOthersAlertQueueKey() {
		return queueIDs.get(ADDRESS_TRANSLATION_OTHERS);
	}

	private static String getForeignScriptRussiaAlertQueueKey() {
		return queueIDs.get(ADDRESS_TRANSLATION_RUSSIA);
	}

	private static String getForeignScriptSouthKoreaAlertQueueKey() {
		return queueIDs.get(ADDRESS_TRANSLATION_SOUTHKOREA);
	}

	private static String getForeignScriptTaiwanAlertQueueKey() {
		return queueIDs.get(ADDRESS_TRANSLATION_TAIWAN);
	}

	private static String getForeignScriptAddressAlertQueueKey() {
		return queueIDs.get(FOREIGN_SCRIPT_ADDRESS_ALERT);
	}

	/**
	 * This key and the long-wait key below feed the out-of-stock subscriptions of the
	 * control-tower and admin templates, long-wait first and potential second.
	 */
	private static String getPotentialOutOfStockAlertQueueKey() {
		return queueIDs.get(POTENTIAL_OUT_OF_STOCK_ALERT);
	}

	private static String getOutOfStockAlertQueueKey() {
		return queueIDs.get(LONG_WAIT_OUT_OF_STOCK_ALERT);
	}

	private static String getQueueKey(String queueID) {
		return queueIDs.get(queueID);
	}

	public static boolean writeXMLFile(String outDoc, String fileName) {

		boolean flag = true;
		// outFilePath ends with a separator, so plain concatenation gives the full path. The
		// commons-io write creates missing parent directories and uses the UTF-8
		// charset.
		File messagesFile = new File(outFilePath + fileName);
		try {

			// An existing file at this path has its contents replaced.
			FileUtils.writeStringToFile(messagesFile, outDoc, "UTF-8");

		} catch (IOException e) {
			// Failure shows only in the return value and the printed stack trace; main turns a
			// false result into its error message.
			flag = false;
			e.printStackTrace();
		}

		return flag;
	}

	/**
	 * Inner, non-static class, so each instance belongs to the ManageUsers that created it; its
	 * package-private fields are set directly by readUsersData.
	 */
	public class UserData  {
		String loginId;
		String userName;
		String password;
		String locale;
		String storeId;
		String teamId;
		String userType;
		List<String> roles = new ArrayList<String>();

		
		/**
		 * Each type test is a case-insensitive whole-string match, so "ccc_user" counts as a
		 * call-centre user but "CCC_User " with a trailing space does not.
		 */
		private boolean isCallCentreOnlyUser() {
			return GeneralUtils.isValidString(userType)
					&& "CCC_User".equalsIgnoreCase(userType);
		}

		private boolean isSBCOnlyUser() {
			return GeneralUtils.isValidString(userType)
					&& "SBC_User".equalsIgnoreCase(userType);
		}

		private boolean isControlTowerUser() {
			return GeneralUtils.isValidString(userType)
					&& "Control_Tower_User".equalsIgnoreCase(userType);
		}

		private boolean isLocalStoreUser() {
			return GeneralUtils.isValidString(userType)
					&& "Local_Store_User".equalsIgnoreCase(userType);
		}

		private boolean isMultiStoreUser() {
			return GeneralUtils.isValidString(userType)
					&& "Multi_Store_User".equalsIgnoreCase(userType);
		}

		private boolean isHubUser() {
			return GeneralUtils.isValidString(userType)
					&& "Hub_User".equalsIgnoreCase(userType);
		}

		private boolean isAdminUser() {
			return GeneralUtils.isValidString(userType)
					&& "ADMIN".equalsIgnoreCase(userType);
		}

		/**
		 * Only the user name is escaped here; prepareStoreUsersXML escapes the login ID and
		 * password itself.
		 */
		private String getXMLEscapedUserName() {
			return StringEscapeUtils.escapeXml(userName);
		}
		
		private void addRoles(String roles) {
			// This replaces any earlier roles rather than appending to them. Entries are
			// trimmed, so "A, B" yields "A" and "B". The list from Arrays.asList is fixed-size,
			// so it cannot be added to later.
			if (GeneralUtils.isValidString(roles)) {
				this.roles = Arrays.asList(StringUtils.stripAll(roles.split(",")));
			}
		}

		/**
		 * Identity is the login ID alone, so two rows with the same login ID are equal; hashCode
		 * uses the same field so the two stay consistent.
		 */
		@Override
	    public boolean equals(Object anotherData) {
			UserData anotherStore = (UserData) anotherData;
	        return loginId.equals(anotherStore.loginId);
	    }
	 
	    @Override
	    public int hashCode() {
	    	return loginId.hashCode();
	    }

		@Override
		public String toString() {
			// The password is replaced by asterisks so that logged users do not show it.
			return loginId + ":" + userName + ":" + storeId + ":" + teamId
					+ ":" + locale + ":" + "****" + ":" + userType;
		}
	}

	/**
	 * Groups the store IDs of one team; equality by team ID is what lets readTeamsData find an
	 * existing group with indexOf.
	 */
	public class TeamData {
		String teamId;
		List<String> stores = new ArrayList<String>();
		
		private void addStore(String store) {
			if (GeneralUtils.isValidString(store)) {
				// Store IDs are not deduplicated, so a store repeated on several rows of one team
				// yields repeated TeamNodes elements.
				stores.add(store);
			}
		}

		@Override
	    public boolean equals(Object anotherData) {
			TeamData anotherStore = (TeamData) anotherData;
	        return teamId.equals(anotherStore.teamId);
	    }
	 
	    @Override
	    public int hashCode() {
	    	return teamId.hashCode();
	    }

		@Override
		public String toString() {
			// Used in the log lines of readTeamsData, showing the team ID followed by its store
			// list.
			return teamId + ":" + stores;
		}
	}
}
