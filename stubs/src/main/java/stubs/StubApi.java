// Stand-in for the host platform's API and service layer. It computes nothing and applies no
// template: each call is logged and kept, and answered from the folder named by system property
// stubs.answers: <name>.<n>.xml for the n-th call of that name, else <name>.xml, else the input
// itself. Answers may also be given in code (answer). An answer whose root is Errors is raised as a
// YFSException, as the host raises an API error.
package stubs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.yantra.interop.japi.YIFApi;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSException;

public class StubApi implements YIFApi {
	private static final Logger LOG = Logger.getLogger(StubApi.class.getName());
	private static final StubApi INSTANCE = new StubApi();

	/** One call received: the API or service name, its input, and the output template in force. */
	public static class Call {
		public final String name;
		public final Document input;
		public final Document template;

		Call(String name, Document input, Document template) {
			this.name = name;
			this.input = input;
			this.template = template;
		}

		@Override
		public String toString() {
			return name + ": " + YFCDocument.getDocumentFor(input);
		}
	}

	private final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
	private final Map<String, String> answers = new HashMap<String, String>();

	public static StubApi getInstance() {
		return INSTANCE;
	}

	/** Forgets the calls received and the answers given in code. */
	public synchronized void reset() {
		calls.clear();
		answers.clear();
	}

	/** Answers later calls of name (or "name.n", the n-th call only) with this XML; read before the folder. */
	public synchronized void answer(String name, String xml) {
		answers.put(name, xml);
	}

	public List<Call> getCalls() {
		return new ArrayList<Call>(calls);
	}

	/** The calls received of one name, in order. */
	public List<Call> getCalls(String name) {
		List<Call> named = new ArrayList<Call>();
		for (Call call : getCalls()) {
			if (call.name.equals(name)) {
				named.add(call);
			}
		}
		return named;
	}

	public Document invoke(YFSEnvironment env, String apiName, Document input) {
		Document template = env instanceof StubEnvironment ? ((StubEnvironment) env).getApiTemplate(apiName) : null;
		return call(apiName, input, template);
	}

	public Document executeFlow(YFSEnvironment env, String serviceName, Document input) {
		return call(serviceName, input, null);
	}

	public YFSEnvironment createEnvironment(Document environment) {
		Element root = environment.getDocumentElement();
		return new StubEnvironment(root.getAttribute("userId"), root.getAttribute("progId"));
	}

	public Document login(YFSEnvironment env, Document login) {
		return call("login", login, null);
	}

	private Document call(String name, Document input, Document template) {
		LOG.info("call " + name + " with input:\n" + (input == null ? "" : YFCDocument.getDocumentFor(input)));
		Document copy = input == null ? null : (Document) input.cloneNode(true);
		calls.add(new Call(name, copy, template));
		int n = getCalls(name).size();
		YFCDocument answer = null;
		synchronized (this) {
			String given = answers.containsKey(name + "." + n) ? answers.get(name + "." + n) : answers.get(name);
			if (given != null) {
				answer = YFCDocument.getDocumentFor(given);
			}
		}
		String folder = System.getProperty("stubs.answers");
		if (answer == null && folder != null) {
			File numbered = new File(folder, name + "." + n + ".xml");
			File plain = new File(folder, name + ".xml");
			if (numbered.isFile()) {
				answer = YFCDocument.getDocumentFor(numbered);
			} else if (plain.isFile()) {
				answer = YFCDocument.getDocumentFor(plain);
			}
		}
		if (answer == null) {
			return input;
		}
		Element root = answer.getDocument().getDocumentElement();
		if ("Errors".equals(root.getNodeName())) {
			Element error = (Element) root.getElementsByTagName("Error").item(0);
			String code = error == null ? "" : error.getAttribute("ErrorCode");
			String description = error == null ? "" : error.getAttribute("ErrorDescription");
			throw new YFSException(name + " failed: " + description, code, description);
		}
		return answer.getDocument();
	}
}
