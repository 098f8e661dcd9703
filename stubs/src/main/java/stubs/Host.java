// Stand-in for the host platform's part in calling a component, nothing more:
//   java ... [-Dstubs.answers=DIR] stubs.Host CLASS METHOD INPUT.xml [NAME=VALUE ...] [MORE.xml]
// It creates the environment (user admin), instantiates CLASS, hands it the NAME=VALUE pairs as
// its service properties, calls METHOD as the host would, and prints what comes back.
package stubs;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.yantra.interop.japi.YIFXMLAttrOverride;
import com.yantra.ycp.japi.YCPDynamicConditionEx;
import com.yantra.ycp.japi.util.YCPBaseAgent;
import com.yantra.ycp.japi.util.YCPBaseTaskAgent;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.dom.YFCElement;
import com.yantra.yfs.japi.YFSEnvironment;
import com.yantra.yfs.japi.YFSExtnLineTaxCalculationInputStruct;
import com.yantra.yfs.japi.YFSExtnTaxBreakup;
import com.yantra.yfs.japi.YFSExtnTaxCalculationOutStruct;
import com.yantra.yfs.japi.ue.YFSRecalculateLineTaxUE;

public class Host {

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: stubs.Host CLASS METHOD INPUT.xml [NAME=VALUE ...] [MORE.xml]");
			System.exit(2);
		}
		Map<String, String> properties = new HashMap<String, String>();
		Document more = null;
		for (int i = 3; i < args.length; i++) {
			int equals = args[i].indexOf('=');
			if (equals > 0) {
				properties.put(args[i].substring(0, equals), args[i].substring(equals + 1));
			} else {
				more = YFCDocument.getDocumentFor(new File(args[i])).getDocument();
			}
		}
		Document input = YFCDocument.getDocumentFor(new File(args[2])).getDocument();
		try {
			Object result = run(new StubEnvironment("admin", "stubs.Host"), args[0], args[1], input, properties, more);
			System.out.println(result == null ? "(the method returned nothing)" : result);
		} catch (InvocationTargetException e) {
			System.err.println("Error from " + args[0] + "." + args[1] + ": " + e.getCause());
			e.getCause().printStackTrace();
			System.exit(1);
		}
	}

	/** Calls the component as the host would; gives the printable result (XML text, true/false, or null). */
	public static Object run(YFSEnvironment env, String className, String methodName, Document input,
			Map<String, String> properties, Document more) throws Exception {
		Object component = Class.forName(className).getDeclaredConstructor().newInstance();
		Map<String, String> map = new HashMap<String, String>(properties);
		setProperties(component, map);
		if (component instanceof YCPDynamicConditionEx) {
			return ((YCPDynamicConditionEx) component).evaluateCondition(env, methodName, map, input);
		}
		if (component instanceof YCPBaseAgent) {
			runAgent(env, (YCPBaseAgent) component, input);
			return null;
		}
		if (component instanceof YCPBaseTaskAgent) {
			return text(((YCPBaseTaskAgent) component).executeTask(env, input));
		}
		if (component instanceof YIFXMLAttrOverride) {
			Document modified = more != null ? more : (Document) input.cloneNode(true);
			return text(((YIFXMLAttrOverride) component).applyOverrides(env, input, modified));
		}
		if (component instanceof YFSRecalculateLineTaxUE) {
			return text(((YFSRecalculateLineTaxUE) component).recalculateLineTax(env, taxInput(input)));
		}
		Method method = component.getClass().getMethod(methodName, YFSEnvironment.class, Document.class);
		return text(method.invoke(component, env, input));
	}

	private static void setProperties(Object component, Map<String, String> map) throws Exception {
		if (component instanceof YCPDynamicConditionEx) {
			((YCPDynamicConditionEx) component).setProperties(map);
			return;
		}
		Properties props = new Properties();
		props.putAll(map);
		for (Method method : component.getClass().getMethods()) {
			if (method.getName().equals("setProperties") && method.getParameterTypes().length == 1
					&& method.getParameterTypes()[0].isAssignableFrom(Properties.class)) {
				method.invoke(component, props);
				return;
			}
		}
	}

	/** getJobs, then executeJob for each job, again with the last job as last message until no jobs come back. */
	private static void runAgent(YFSEnvironment env, YCPBaseAgent agent, Document criteria) throws Exception {
		Document lastMessage = null;
		// Each batch's jobs run here one after another in the calling thread, right after getJobs
		// returns, with no message queue in between; the platform instead posts the jobs to a
		// queue and hands each one to executeJob from there.
		while (true) {
			Document criteriaCopy = (Document) criteria.cloneNode(true);
			List<?> jobs = agent.getJobs(env, criteriaCopy, lastMessage);
			if (jobs == null || jobs.isEmpty()) {
				return;
			}
			for (Object job : jobs) {
				System.out.println("job: " + text(job));
				agent.executeJob(env, (Document) job);
			}
			lastMessage = (Document) jobs.get(jobs.size() - 1);
		}
	}

	/** The line-tax user exit's input struct, filled from the root's attributes and its TaxBreakup children. */
	private static YFSExtnLineTaxCalculationInputStruct taxInput(Document input) throws Exception {
		YFSExtnLineTaxCalculationInputStruct struct = new YFSExtnLineTaxCalculationInputStruct();
		fill(struct, input.getDocumentElement());
		struct.colTax = new ArrayList<YFSExtnTaxBreakup>();
		for (Node child = input.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				YFSExtnTaxBreakup breakup = new YFSExtnTaxBreakup();
				fill(breakup, (Element) child);
				struct.colTax.add(breakup);
			}
		}
		return struct;
	}

	private static void fill(Object struct, Element element) throws Exception {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Field field = struct.getClass().getField(attributes.item(i).getNodeName());
			String value = attributes.item(i).getNodeValue();
			field.set(struct, field.getType() == double.class ? (Object) Double.parseDouble(value) : value);
		}
	}

	private static String text(Object result) {
		if (result instanceof Document) {
			return YFCDocument.getDocumentFor((Document) result).toString();
		}
		if (result instanceof YFSExtnTaxCalculationOutStruct) {
			YFSExtnTaxCalculationOutStruct out = (YFSExtnTaxCalculationOutStruct) result;
			YFCDocument doc = YFCDocument.createDocument("TaxOutput");
			doc.getDocumentElement().setAttribute("tax", String.valueOf(out.tax));
			if (out.colTax != null) {
				for (YFSExtnTaxBreakup breakup : out.colTax) {
					YFCElement child = doc.getDocumentElement().createChild("TaxBreakup");
					child.setAttribute("taxName", String.valueOf(breakup.taxName));
					child.setAttribute("tax", String.valueOf(breakup.tax));
					child.setAttribute("reference1", String.valueOf(breakup.reference1));
					child.setAttribute("reference3", String.valueOf(breakup.reference3));
				}
			}
			return doc.toString();
		}
		return result == null ? null : String.valueOf(result);
	}
}
