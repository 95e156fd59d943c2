// Stand-in for the client of the WebCATI REST API (the library is not served by a registry, and the
// WebCATI server, which commands a call centre, is not rebuilt). It answers in process: sessions,
// addresses, address fields and labels, prequota cells, events, log notices and the dialer state are
// kept in memory, in the static collections below, which a run or a test fills. BaseURL is kept but
// nothing is sent over the network.
package webcatiapi;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiPredicate;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import pumruntime.ApiException;
import webcatiapi.model.CATIAPIAddressFieldRole;
import webcatiapi.model.CATIAPIAddressFieldRoleResultList;
import webcatiapi.model.CATIAPIAddressFullInfoResult;
import webcatiapi.model.CATIAPIAddressLabel;
import webcatiapi.model.CATIAPIAddressLabelListResult;
import webcatiapi.model.CATIAPIAddressQueueMembershipRecordData;
import webcatiapi.model.CATIAPIAddressQueueMembershipRecordDataListResult;
import webcatiapi.model.CATIAPIAddressQueueMembershipRecordDataParameterList;
import webcatiapi.model.CATIAPIError;
import webcatiapi.model.CATIAPIGeneralResult;
import webcatiapi.model.CATIAPIIntegerResult;
import webcatiapi.model.CATIAPILogNotice;
import webcatiapi.model.CATIAPILogNoticeParameterList;
import webcatiapi.model.CATIAPIPRAddressLabelListStore;
import webcatiapi.model.CATIAPIPRAddressQueueMembershipRecordDataList;
import webcatiapi.model.CATIAPIPagedRequestStudyOrientedList;
import webcatiapi.model.CATIAPIParameterAddressFullInfo;
import webcatiapi.model.CATIAPIParameterDialerSoundOff;
import webcatiapi.model.CATIAPIParameterDialerSoundOn;
import webcatiapi.model.CATIAPISession;
import webcatiapi.model.CATIAPISessionCreationInfo;
import webcatiapi.model.CATIAPISessionListResult;
import webcatiapi.model.CATIAPIStudyPreQuotaCell;
import webcatiapi.model.CATIAPIStudyPreQuotaCellListResult;
import webcatiapi.model.CATIAPITimeEventParameter;

public class ApiClient {

	public static final String CATIENUMAPPLICATION_QDOT = "qdot";

	/** Error code of a missing, unknown or timed out session. */
	public static final long ERR_SESSION = 14L;
	/** Error code of a request with missing or unknown parameters. */
	public static final long ERR_PARAMETER = 100L;
	/** Minutes a session lives without calls, until ChangeSessionTimeout sets another value (0 = no limit). */
	public static final long DEFAULT_TIMEOUT_MINUTES = 30L;

	// ---- the in-memory server ----

	/** Sessions opened by CreateSession, by session id. */
	public static final Map<String, CATIAPISession> SESSIONS = new ConcurrentHashMap<>();
	/** Address full infos (queue membership aqm and the agent's current session), by studyGop + "/" + address id (respID). */
	public static final Map<String, CATIAPIAddressFullInfoResult> ADDRESSES = new ConcurrentHashMap<>();
	/** Address records (column name and value), by aqm id. */
	public static final Map<String, List<CATIAPIAddressQueueMembershipRecordData>> RECORDS = new ConcurrentHashMap<>();
	/** Address field roles of the studies (studyID names the study). */
	public static final List<CATIAPIAddressFieldRole> ROLES = Collections.synchronizedList(new ArrayList<>());
	/** Labels of the address fields (fieldRoleGop names the field role). */
	public static final List<CATIAPIAddressLabel> LABELS = Collections.synchronizedList(new ArrayList<>());
	/** Prequota cells of the studies (studyID names the study). */
	public static final List<CATIAPIStudyPreQuotaCell> PREQUOTA_CELLS = Collections.synchronizedList(new ArrayList<>());
	/** Navigation events received. */
	public static final List<CATIAPITimeEventParameter> EVENTS = Collections.synchronizedList(new ArrayList<>());
	/** Log notices received. */
	public static final List<CATIAPILogNotice> LOG_NOTICES = Collections.synchronizedList(new ArrayList<>());
	/** Dialer state by session id: "playback" and "record" to the file played or recorded. */
	public static final Map<String, Map<String, String>> DIALER = new ConcurrentHashMap<>();

	private static final Map<String, Long> LAST_USE = new ConcurrentHashMap<>();
	private static final Map<String, Long> TIMEOUT_MINUTES = new ConcurrentHashMap<>();
	private static final AtomicLong GOPS = new AtomicLong(1000L);
	private static final Gson GSON = new Gson();

	public String BaseURL;
	public String RequestSessionID;

	public ApiClient() {
	}

	// ---- sessions ----

	public CATIAPISessionListResult CreateSession(CATIAPISessionCreationInfo info) {
		CATIAPISessionListResult result = new CATIAPISessionListResult();
		if (info == null || empty(info.customerName) || empty(info.login) || empty(info.password)) {
			fail(result, ERR_PARAMETER, "Session creation needs customer name, login and password.");
			return result;
		}
		CATIAPISession session = new CATIAPISession();
		session._id = UUID.randomUUID().toString();
		session.userLogin = info.login;
		session.userID = info.customerName + "/" + info.login;
		session.gop = GOPS.incrementAndGet();
		SESSIONS.put(session._id, session);
		LAST_USE.put(session._id, System.currentTimeMillis());
		result.sessions = new CATIAPISession[] { session };
		return result;
	}

	public CATIAPIGeneralResult ChangeSessionTimeout(CATIAPIIntegerResult minutes) throws ApiException {
		CATIAPIGeneralResult result = new CATIAPIGeneralResult();
		if (!session(result))
			throw new ApiException(result.error.errorText);
		if (minutes == null || minutes.value == null || minutes.value < 0)
			throw new ApiException("Session timeout needs a value of 0 or more minutes.");
		TIMEOUT_MINUTES.put(RequestSessionID, minutes.value);
		return result;
	}

	// ---- dialer ----

	public CATIAPIGeneralResult DialerPlaybackOn(CATIAPIParameterDialerSoundOn p) {
		return dialer("playback", p == null ? null : p.sessionID, p == null ? null : p.aqmID, p == null ? null : p.filename, true);
	}

	public CATIAPIGeneralResult DialerPlaybackOff(CATIAPIParameterDialerSoundOff p) {
		return dialer("playback", p == null ? null : p.sessionID, p == null ? null : p.aqmID, null, false);
	}

	public CATIAPIGeneralResult DialerRecordOn(CATIAPIParameterDialerSoundOn p) {
		return dialer("record", p == null ? null : p.sessionID, p == null ? null : p.aqmID, p == null ? null : p.filename, true);
	}

	public CATIAPIGeneralResult DialerRecordOff(CATIAPIParameterDialerSoundOff p) {
		return dialer("record", p == null ? null : p.sessionID, p == null ? null : p.aqmID, null, false);
	}

	private CATIAPIGeneralResult dialer(String what, String agentSession, String aqmId, String filename, boolean on) {
		CATIAPIGeneralResult result = new CATIAPIGeneralResult();
		if (!session(result))
			return result;
		if (empty(agentSession) || empty(aqmId) || (on && empty(filename))) {
			fail(result, ERR_PARAMETER, "Dialer " + what + " needs session, address queue membership" + (on ? " and file name." : "."));
			return result;
		}
		Map<String, String> state = DIALER.computeIfAbsent(agentSession, k -> new ConcurrentHashMap<>());
		if (on)
			state.put(what, filename);
		else
			state.remove(what);
		return result;
	}

	// ---- study data ----

	public CATIAPIStudyPreQuotaCellListResult StudyPrequotaFlatListRead(CATIAPIPagedRequestStudyOrientedList p) {
		CATIAPIStudyPreQuotaCellListResult result = new CATIAPIStudyPreQuotaCellListResult();
		if (!session(result))
			return result;
		if (p == null || empty(p.studyID)) {
			fail(result, ERR_PARAMETER, "Prequota cells need a study.");
			return result;
		}
		List<CATIAPIStudyPreQuotaCell> cells = select(PREQUOTA_CELLS, c -> p.studyID.equals(c.studyID), p.filter, (c, f) -> {
			if ("prequotaName".equals(f.property))
				return equal(c.prequotaName, f.value);
			if ("name".equals(f.property))
				return equal(c.value, f.value);
			return true;
		});
		result.prequotaCells = page(cells, p.start, p.limit).toArray(new CATIAPIStudyPreQuotaCell[0]);
		return result;
	}

	public CATIAPIAddressFieldRoleResultList AddressRolesListRead(CATIAPIPagedRequestStudyOrientedList p) {
		CATIAPIAddressFieldRoleResultList result = new CATIAPIAddressFieldRoleResultList();
		if (!session(result))
			return result;
		if (p == null || empty(p.studyID)) {
			fail(result, ERR_PARAMETER, "Address field roles need a study.");
			return result;
		}
		List<CATIAPIAddressFieldRole> roles = select(ROLES, r -> p.studyID.equals(r.studyID), p.filter, (r, f) -> {
			if ("attributeName".equals(f.property))
				return equal(r.attributeName, f.value);
			if ("hasAddressLabels".equals(f.property)) {
				boolean has;
				synchronized (LABELS) {
					has = LABELS.stream().anyMatch(l -> Objects.equals(l.fieldRoleGop, r.gop));
				}
				return equal(has, f.value);
			}
			return true;
		});
		result.roles = page(roles, p.start, p.limit).toArray(new CATIAPIAddressFieldRole[0]);
		return result;
	}

	public CATIAPIAddressLabelListResult AddressLabelListRead(CATIAPIPRAddressLabelListStore p) {
		CATIAPIAddressLabelListResult result = new CATIAPIAddressLabelListResult();
		if (!session(result))
			return result;
		if (p == null || p.fieldRoleGop == null) {
			fail(result, ERR_PARAMETER, "Address labels need a field role.");
			return result;
		}
		List<CATIAPIAddressLabel> labels = select(LABELS, l -> p.fieldRoleGop.equals(l.fieldRoleGop), null, null);
		result.addressLabels = page(labels, p.start, p.limit).toArray(new CATIAPIAddressLabel[0]);
		return result;
	}

	// ---- addresses ----

	public CATIAPIAddressFullInfoResult AddressFullInfo(CATIAPIParameterAddressFullInfo p) {
		CATIAPIAddressFullInfoResult result = new CATIAPIAddressFullInfoResult();
		if (!session(result))
			return result;
		if (p == null || p.studyGop == null || p.customerGop == null || empty(p.addressID)) {
			fail(result, ERR_PARAMETER, "Address full info needs customer, study and address.");
			return result;
		}
		CATIAPIAddressFullInfoResult stored = ADDRESSES.get(p.studyGop + "/" + p.addressID);
		if (stored == null || (p.addressGop != null && (stored.aqm == null || !p.addressGop.equals(stored.aqm.gop)))) {
			fail(result, ERR_PARAMETER, "Unknown address [" + p.addressID + "].");
			return result;
		}
		result.aqm = stored.aqm;
		result.currentSession = stored.currentSession;
		return result;
	}

	public CATIAPIAddressQueueMembershipRecordDataListResult AddressSingleRecordRead(CATIAPIPRAddressQueueMembershipRecordDataList p) {
		CATIAPIAddressQueueMembershipRecordDataListResult result = new CATIAPIAddressQueueMembershipRecordDataListResult();
		if (!session(result))
			return result;
		List<CATIAPIAddressQueueMembershipRecordData> stored = p == null || p.aqmID == null ? null : RECORDS.get(p.aqmID);
		if (stored == null) {
			fail(result, ERR_PARAMETER, "Unknown address queue membership [" + (p == null ? null : p.aqmID) + "].");
			return result;
		}
		// copies, so a change reaches the server only through AddressSingleRecordUpdate
		List<CATIAPIAddressQueueMembershipRecordData> copies = new ArrayList<>();
		synchronized (stored) {
			for (CATIAPIAddressQueueMembershipRecordData d : stored) {
				CATIAPIAddressQueueMembershipRecordData c = new CATIAPIAddressQueueMembershipRecordData();
				c.columnName = d.columnName;
				c.recordValue = d.recordValue;
				c.aqmID = p.aqmID;
				copies.add(c);
			}
		}
		result.recordDatas = page(copies, p.start, p.limit).toArray(new CATIAPIAddressQueueMembershipRecordData[0]);
		return result;
	}

	public CATIAPIGeneralResult AddressSingleRecordUpdate(CATIAPIAddressQueueMembershipRecordDataParameterList p) {
		CATIAPIGeneralResult result = new CATIAPIGeneralResult();
		if (!session(result))
			return result;
		if (p == null || p.recordDatas == null || p.recordDatas.length == 0) {
			fail(result, ERR_PARAMETER, "Address update needs records.");
			return result;
		}
		for (CATIAPIAddressQueueMembershipRecordData d : p.recordDatas) {
			List<CATIAPIAddressQueueMembershipRecordData> stored = d.aqmID == null ? null : RECORDS.get(d.aqmID);
			if (stored == null) {
				fail(result, ERR_PARAMETER, "Unknown address queue membership [" + d.aqmID + "].");
				return result;
			}
		}
		for (CATIAPIAddressQueueMembershipRecordData d : p.recordDatas) {
			List<CATIAPIAddressQueueMembershipRecordData> stored = RECORDS.get(d.aqmID);
			synchronized (stored) {
				for (CATIAPIAddressQueueMembershipRecordData s : stored)
					if (Objects.equals(s.columnName, d.columnName))
						s.recordValue = d.recordValue;
			}
		}
		return result;
	}

	// ---- events and notices ----

	public CATIAPIGeneralResult SendSingleEvent(CATIAPITimeEventParameter p) {
		CATIAPIGeneralResult result = new CATIAPIGeneralResult();
		if (!session(result))
			return result;
		if (p == null || empty(p.mainEvent) || p.sessionGop == null || p.domainGop == null) {
			fail(result, ERR_PARAMETER, "An event needs a name, a session and an address.");
			return result;
		}
		EVENTS.add(p);
		return result;
	}

	public CATIAPIGeneralResult LogNoticeListCreate(CATIAPILogNoticeParameterList p) {
		CATIAPIGeneralResult result = new CATIAPIGeneralResult();
		if (!session(result))
			return result;
		if (p == null || p.logNotices == null || p.logNotices.length == 0) {
			fail(result, ERR_PARAMETER, "No log notices.");
			return result;
		}
		Collections.addAll(LOG_NOTICES, p.logNotices);
		return result;
	}

	// ---- helpers ----

	/** True when the client's session is open; otherwise the result says session lost. */
	private boolean session(CATIAPIGeneralResult result) {
		String id = RequestSessionID;
		Long last = id == null ? null : LAST_USE.get(id);
		long now = System.currentTimeMillis();
		if (last != null) {
			long minutes = TIMEOUT_MINUTES.getOrDefault(id, DEFAULT_TIMEOUT_MINUTES);
			if (minutes > 0 && now - last > minutes * 60000L) {
				SESSIONS.remove(id);
				LAST_USE.remove(id);
				TIMEOUT_MINUTES.remove(id);
				last = null;
			}
		}
		if (last == null || !SESSIONS.containsKey(id)) {
			fail(result, ERR_SESSION, "Session not found or expired.");
			return false;
		}
		LAST_USE.put(id, now);
		return true;
	}

	private static void fail(CATIAPIGeneralResult result, long code, String text) {
		result.success = Boolean.FALSE;
		result.error = new CATIAPIError();
		result.error.code = code;
		result.error.errorText = text;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static boolean equal(Object stored, Object wanted) {
		return stored != null && wanted != null && String.valueOf(stored).equals(String.valueOf(wanted));
	}

	/** A filter as the client sends it: a JSON list of property, value and operator ("="). */
	private static class Filter {
		String property;
		Object value;
		String operator;
	}

	private static <T> List<T> select(List<T> all, java.util.function.Predicate<T> scope, String filterJson, BiPredicate<T, Filter> matches) {
		List<Filter> filters = new ArrayList<>();
		if (filterJson != null && !filterJson.isEmpty()) {
			Type type = new TypeToken<List<Filter>>() {}.getType();
			List<Filter> parsed = GSON.fromJson(filterJson, type);
			if (parsed != null)
				filters.addAll(parsed);
		}
		List<T> selected = new ArrayList<>();
		synchronized (all) {
			for (T t : all) {
				if (!scope.test(t))
					continue;
				boolean ok = true;
				for (Filter f : filters)
					if (f.operator == null || "=".equals(f.operator))
						ok &= matches.test(t, f);
				if (ok)
					selected.add(t);
			}
		}
		return selected;
	}

	/** start is an offset, limit -1 (or null) means all. */
	private static <T> List<T> page(List<T> list, Long start, Long limit) {
		int from = start == null ? 0 : (int) Math.min(Math.max(0, start), list.size());
		int to = limit == null || limit < 0 ? list.size() : (int) Math.min(list.size(), from + limit);
		return new ArrayList<>(list.subList(from, to));
	}
}
