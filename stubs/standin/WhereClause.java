/*
 * Stand-in for the database behind a feature service: the SQL subset of a query's where clause
 * (=, <>, !=, <, >, <=, >=, [NOT] LIKE with % and _, [NOT] IN (...), IS [NOT] NULL, AND, OR, NOT,
 * parentheses, string and number literals, field names in any case) compiled into a test of
 * one row's attributes. Anything else is refused with IllegalArgumentException.
 */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WhereClause {
	private static final Pattern TOKEN = Pattern
			.compile("\\s*('(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|[A-Za-z_][A-Za-z0-9_]*|<>|!=|<=|>=|[=<>(),])");
	private final List<String> tokens = new ArrayList<String>();
	private final Map<String, String> fields = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private int pos;

	private WhereClause(String where, Collection<String> fieldNames) {
		for (String f : fieldNames)
			fields.put(f, f);
		Matcher m = TOKEN.matcher(where);
		int end = 0;
		while (m.find() && m.start() == end) {
			tokens.add(m.group(1));
			end = m.end();
		}
		if (!where.substring(end).isBlank())
			throw new IllegalArgumentException("Invalid SQL near: " + where.substring(end).trim());
	}

	/** The test of a row's attributes that the clause states; a blank clause passes every row. */
	static Predicate<Map<String, Object>> parse(String where, Collection<String> fieldNames) {
		if (where == null || where.isBlank())
			return r -> true;
		WhereClause w = new WhereClause(where, fieldNames);
		Predicate<Map<String, Object>> p = w.or();
		if (w.pos < w.tokens.size())
			throw new IllegalArgumentException("Invalid SQL near: " + w.tokens.get(w.pos));
		return p;
	}

	private Predicate<Map<String, Object>> or() {
		Predicate<Map<String, Object>> p = and();
		while (accept("OR"))
			p = p.or(and());
		return p;
	}

	private Predicate<Map<String, Object>> and() {
		Predicate<Map<String, Object>> p = not();
		while (accept("AND"))
			p = p.and(not());
		return p;
	}

	private Predicate<Map<String, Object>> not() {
		// A comparison that meets a null field gives false here, not SQL's unknown, so NOT over it
		// passes the row where SQL would drop it: NOT (NAME = 'x') keeps a row whose NAME is null.
		if (accept("NOT"))
			return not().negate();
		if (accept("(")) {
			Predicate<Map<String, Object>> p = or();
			expect(")");
			return p;
		}
		return predicate();
	}

	private Predicate<Map<String, Object>> predicate() {
		Function<Map<String, Object>, Object> left = operand();
		boolean neg = accept("NOT");
		if (accept("LIKE")) {
			Object pattern = operand().apply(null);
			if (!(pattern instanceof String))
				throw new IllegalArgumentException("LIKE needs a string pattern");
			// Unlike SQL, no ESCAPE clause is taken, so % and _ in a pattern always act as
			// wildcards, and a trailing ESCAPE is refused as invalid SQL.
			Pattern re = Pattern.compile(Pattern.quote((String) pattern).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"),
					Pattern.DOTALL);
			return r -> left.apply(r) != null && neg != re.matcher(left.apply(r).toString()).matches();
		}
		if (accept("IN")) {
			expect("(");
			List<Function<Map<String, Object>, Object>> list = new ArrayList<Function<Map<String, Object>, Object>>();
			do
				list.add(operand());
			while (accept(","));
			expect(")");
			return r -> left.apply(r) != null && neg != list.stream().anyMatch(f -> compare(left.apply(r), f.apply(r)) == 0);
		}
		if (neg)
			throw new IllegalArgumentException("NOT must precede LIKE or IN");
		if (accept("IS")) {
			boolean notNull = accept("NOT");
			expect("NULL");
			return r -> (left.apply(r) == null) != notNull;
		}
		String op = next();
		if (!op.matches("=|<>|!=|<|>|<=|>="))
			throw new IllegalArgumentException("Invalid SQL near: " + op);
		Function<Map<String, Object>, Object> right = operand();
		return r -> {
			Object a = left.apply(r), b = right.apply(r);
			if (a == null || b == null)
				return false;
			int c = compare(a, b);
			switch (op) {
			case "=":
				return c == 0;
			case "<":
				return c < 0;
			case ">":
				return c > 0;
			case "<=":
				return c <= 0;
			case ">=":
				return c >= 0;
			default:
				return c != 0;
			}
		};
	}

	/** A literal, or a field's value in the row. */
	private Function<Map<String, Object>, Object> operand() {
		String t = next();
		if (t.startsWith("'")) {
			String s = t.substring(1, t.length() - 1).replace("''", "'");
			return r -> s;
		}
		if (Character.isDigit(t.charAt(t.length() - 1))
				&& (Character.isDigit(t.charAt(0)) || t.charAt(0) == '-')) {
			Double d = Double.valueOf(t);
			return r -> d;
		}
		String field = fields.get(t);
		if (field == null)
			throw new IllegalArgumentException("Invalid field name: " + t);
		return r -> r.get(field);
	}

	private static int compare(Object a, Object b) {
		if (a instanceof Number || b instanceof Number) {
			try {
				return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Cannot compare " + a + " with " + b);
			}
		}
		return a.toString().compareTo(b.toString());
	}

	private boolean accept(String keyword) {
		if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(keyword)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String keyword) {
		if (!accept(keyword))
			throw new IllegalArgumentException("Expected " + keyword);
	}

	private String next() {
		if (pos >= tokens.size())
			throw new IllegalArgumentException("Incomplete SQL");
		return tokens.get(pos++);
	}
}
