package com.galtenex.am.core.util;

import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISegmentService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * A segment given by its id path, such as "a/b/c" (segment c under b under a) or "/a/b", or by
 * its DN, such as "ou=b,ou=a,o=corp".
 */
public class SegmentIdPath {

	/**
	 * Only used for the debug message when a path resolves to no segment.
	 */
	private static final Logger logger = Logger.getLogger(SegmentIdPath.class);

	/**
	 * A DN starts with an attribute type and '=', e.g. "ou=".
	 */
	private static final Pattern DN_START = Pattern.compile("^\\s*[A-Za-z][A-Za-z0-9-]*\\s*=");

	private final String path;

	private final boolean dn;

	private final String[] splitIds;

	private SegmentIdPath(String path, boolean dn, String[] splitIds) {
		this.path = path;
		this.dn = dn;
		this.splitIds = splitIds;
	}

	/**
	 * A DN gives a single id, the DN itself. Otherwise the path is split on '/'; a leading '/'
	 * and empty parts are skipped, so "/a//b" gives {"a", "b"}.
	 */
	public static SegmentIdPath parse(String path) {
		if (path == null) {
			throw new IllegalArgumentException("Segment id path is null");
		}
		// The DN test runs before any splitting, so "ou=a/b" is taken whole as a DN. "a/b=c" is
		// not a DN, because '/' cannot come before the '=', and it splits into {"a", "b=c"}.
		if (DN_START.matcher(path).find()) {
			return new SegmentIdPath(path, true, new String[] { path });
		}
		List<String> ids = new ArrayList<String>();
		// An empty path or "/" gives no ids at all.
		for (String id : path.split("/")) {
			if (id.length() > 0) {
				ids.add(id);
			}
		}
		return new SegmentIdPath(path, false, ids.toArray(new String[ids.size()]));
	}

	public boolean isDN() {
		return dn;
	}

	/**
	 * The segment ids from the top of the path down; for a DN, the DN alone.
	 */
	public String[] getSplitIds() {
		// A copy, so callers cannot change the parsed ids.
		return splitIds.clone();
	}

	/**
	 * Finds the segment the path names in the given segment store ("" for the system store). A
	 * DN is looked up as such; for an id path each segment must have the one before it as its
	 * parent.
	 *
	 * @return the segment, or null when the path names no segment
	 */
	public static ISegment resolveSegmentIdPath(String segmentStoreId, String segmentIdPath) {
		// Throws IllegalArgumentException for a null path.
		SegmentIdPath p = parse(segmentIdPath);
		BaseServerContext cx = J2seServerContext.getInstance();
		ISegmentService service = cx.getSegmentService();
		ISession session = cx.getServerSession();

		if (p.isDN()) {
			return service.findByDN(session, segmentStoreId, p.path, false, null);
		}

		ISegment parent = null;
		// Each id is looked up in the whole store and only then checked against the parent, so the
		// first id may name a segment at any depth.
		for (String id : p.splitIds) {
			ISegment seg = service.findById(session, segmentStoreId, id, false, null);
			if (seg == null || (parent != null && !parent.getUUID().equals(seg.getParentUUID()))) {
				if (logger.isDebugEnabled()) {
					logger.debug("Segment not found, storeId=" + segmentStoreId + ", path=" + segmentIdPath + ", at id=" + id);
				}
				return null;
			}
			parent = seg;
		}
		// Null when the path had no ids, since the loop never ran.
		return parent;
	}
}
