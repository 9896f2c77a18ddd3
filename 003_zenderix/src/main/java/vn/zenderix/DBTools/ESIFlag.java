package vn.zenderix.DBTools;

import java.util.Set;

public abstract class ESIFlag {
	protected final String name;
	ESIFlag(String name)
	{
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * A matching flag adds its name to the shared set, so flags processed later can test it
	 * through ifFlag or notFlag; processing order matters.
	 */
	public final boolean process(ESIVSet params, Set<String> flags) {
		boolean c = checkFlag(params, flags);
		if (c) flags.add(name);
		return c;
	}

	protected abstract boolean checkFlag(ESIVSet params, Set<String> flags);
}
