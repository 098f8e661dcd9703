// Stand-in for the host platform's environment and transaction context: one object plays
// YFSEnvironment, YFSConnectionHolder, YFSContext, YCPContext and YFCContext. Its database is H2
// (system property stubs.db.url, by default an in-memory database that lives for the run), created
// on first use from the host tables' schema (stubs/host-schema.sql) and the project's (schema.sql).
package stubs;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Document;

import com.yantra.shared.ycp.YFSContext;
import com.yantra.ycp.core.YCPContext;
import com.yantra.yfc.dblayer.YFCContext;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfs.japi.YFSConnectionHolder;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

/**
 * Sequence numbers and the set of database URLs whose schema has already run are shared by every
 * instance in the JVM, while the user, program, transaction objects, API templates, rollback flag
 * and lazily opened connection belong to each instance. Sequence numbers are counted in memory per
 * name, starting at 1, and never read from the database. A schema script that is not on the
 * classpath is skipped without error.
 */
public class StubEnvironment implements YFSEnvironment, YFSConnectionHolder, YFSContext, YCPContext, YFCContext {
	private static final String[] SCHEMAS = { "stubs/host-schema.sql", "schema.sql" };
	private static final Set<String> CREATED = new HashSet<String>();
	private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<String, AtomicLong>();

	private final String userId;
	private final String progId;
	private final Map<String, Object> txnObjects = new HashMap<String, Object>();
	private final Map<String, Document> apiTemplates = new HashMap<String, Document>();
	private boolean rollbackOnly;
	private Connection connection;

	public StubEnvironment(String userId, String progId) {
		this.userId = userId;
		this.progId = progId;
	}

	public String getUserId() {
		return userId;
	}

	public String getProgId() {
		return progId;
	}

	public String getAdapterName() {
		return "stubs.Host";
	}

	public String getResourceId() {
		return progId;
	}

	public String getSystemName() {
		return "localhost";
	}

	public Object getTxnObject(String name) {
		return txnObjects.get(name);
	}

	public void setTxnObject(String name, Object value) {
		txnObjects.put(name, value);
	}

	public Map getTxnObjectMap() {
		return txnObjects;
	}

	public void setApiTemplate(String apiName, Document template) {
		apiTemplates.put(apiName, template);
	}

	public void setApiTemplate(String apiName, String fileName) {
		String resource = "template/api/" + fileName + ".xml";
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
			if (in == null) {
				throw new YFSException("API template not found: " + resource, "YFC0003", resource);
			}
			apiTemplates.put(apiName, YFCDocument.getDocumentFor(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
					.getDocument());
		} catch (java.io.IOException e) {
			throw new YFSException(e.getMessage());
		}
	}

	public void clearApiTemplate(String apiName) {
		apiTemplates.remove(apiName);
	}

	/** The output template in force for an API, or null (read by StubApi to record it with the call). */
	public Document getApiTemplate(String apiName) {
		return apiTemplates.get(apiName);
	}

	public boolean isRollbackOnly() {
		return rollbackOnly;
	}

	public void setRollbackOnly(boolean rollbackOnly) {
		this.rollbackOnly = rollbackOnly;
	}

	public long getNextDBSeqNo(String sequenceName) {
		return SEQUENCES.computeIfAbsent(sequenceName, name -> new AtomicLong()).incrementAndGet();
	}

	public Connection getDBConnection() {
		try {
			if (connection == null || connection.isClosed()) {
				String url = System.getProperty("stubs.db.url", "jdbc:h2:mem:stubs;DB_CLOSE_DELAY=-1");
				connection = DriverManager.getConnection(url, "sa", "");
				createSchema(url, connection);
			}
			return connection;
		} catch (SQLException e) {
			throw new YFSException("Database not available: " + e.getMessage());
		}
	}

	private static synchronized void createSchema(String url, Connection connection) throws SQLException {
		if (!CREATED.add(url)) {
			return;
		}
		for (String schema : SCHEMAS) {
			if (StubEnvironment.class.getClassLoader().getResource(schema) != null) {
				try (Statement statement = connection.createStatement()) {
					statement.execute("RUNSCRIPT FROM 'classpath:/" + schema + "'");
				}
			}
		}
	}
}
