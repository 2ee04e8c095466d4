// Stand-in for the integration server, which is not available here (see README, "stubs/"): it does
// the host's part for one adapter operation on one file, and no more.
package de.lanritro.integration.server;

import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameterIdOverride;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage: AdapterRunner &lt;adapter class&gt; &lt;operation name&gt; &lt;input file&gt; &lt;output file&gt;
 * [Parameter=value ...]
 */
public class AdapterRunner {

	private static final Logger LOGGER = LoggerFactory.getLogger(AdapterRunner.class);

	public static void main(String[] args) throws Exception {
		int exitCode = run(args);
		if (exitCode != 0) {
			System.exit(exitCode);
		}
	}

	private static int run(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("Usage: AdapterRunner <adapter class> <operation name> <input file> <output file> [Parameter=value ...]");
			return 2;
		}
		Class<?> adapterClass = Class.forName(args[0]);
		Adapter adapter = (Adapter) adapterClass.getDeclaredConstructor().newInstance();

		RequiresLicense license = adapterClass.getAnnotation(RequiresLicense.class);
		if (license != null && !isLicensed(adapterClass)) {
			// Reaction.Log, the only reaction there is: log the violation and go on.
			LOGGER.warn("License violation: no licence for adapter " + adapterClass.getName() + ", reaction "
					+ license.violationReaction());
		}

		Status status = new Status();
		adapter.init(status, 1L);
		try {
			for (int i = 4; i < args.length; i++) {
				int eq = args[i].indexOf('=');
				if (eq < 0 || !setParameter(adapter.getConfigurationBean(), args[i].substring(0, eq), args[i].substring(eq + 1))) {
					System.err.println("Unknown parameter: " + args[i]);
					return 2;
				}
			}
			Method operation = findOperation(adapterClass, args[1]);
			if (operation == null) {
				System.err.println("Unknown operation: " + args[1]);
				return 2;
			}
			X4Document input = X4DocumentFactory.createX4Document(Files.readAllBytes(Paths.get(args[2])), null, null);
			X4Document result;
			try {
				result = (X4Document) operation.invoke(adapter, input);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				String code = cause instanceof AdapterExecutionException
						? " (code " + ((AdapterExecutionException) cause).getCode() + ")" : "";
				System.err.println("Operation failed: " + cause + code);
				return 1;
			}
			Path output = Paths.get(args[3]);
			Files.write(output, result.getAsInputStream().readAllBytes());
			System.out.println("Output: " + output + " " + result);
			System.out.println("Status: " + status.getStatus());
			return 0;
		} finally {
			adapter.cleanup();
		}
	}

	/**
	 * The licence check. No licence server exists here, so it always refuses.
	 */
	private static boolean isLicensed(Class<?> adapterClass) {
		return false;
	}

	/**
	 * Sets the bean's String or boolean field whose parameter id, or else whose name, is the given
	 * one.
	 */
	private static boolean setParameter(Object bean, String id, String value) throws IllegalAccessException {
		if (bean == null) {
			return false;
		}
		for (Field field : bean.getClass().getDeclaredFields()) {
			AdapterParameterIdOverride override = field.getAnnotation(AdapterParameterIdOverride.class);
			if (id.equals(override != null ? override.value() : field.getName())) {
				field.setAccessible(true);
				field.set(bean, field.getType() == boolean.class ? Boolean.parseBoolean(value) : value);
				return true;
			}
		}
		return false;
	}

	private static Method findOperation(Class<?> adapterClass, String name) {
		for (Method method : adapterClass.getMethods()) {
			AdapterOperation operation = method.getAnnotation(AdapterOperation.class);
			if (operation != null && operation.name().equals(name)) {
				return method;
			}
		}
		return null;
	}
}
