/*
 * Persists audit records and their attribute rows, either through the server's update service and
 * Hibernate sessions or by plain JDBC inserts. The choice is fixed once, when the singleton is
 * built, from the am.audit.db.direct system property. save writes the audit first and then writes
 * each attribute separately, each in its own session commit or insert. An attribute failure is
 * logged and rethrown as UpdateException.OtherReasons, and the code makes no attempt to undo the
 * audit write or earlier attributes. Direct inserts take a connection from the server's connection
 * provider for each row and hand it back in finally.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IAudit;
import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.db.DbType;
import com.galtenex.am.util.db.DbUtil;
import com.galtenex.am.util.db.IDbConnectionProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class DbBasedAuditRepository implements IAuditRepository {
	private static Logger log = Logger.getLogger(DbBasedAuditRepository.class);
	/**
	 * Resolved once at class load; every save and insert goes through this context.
	 */
	private static BaseServerContext server = J2seServerContext.getInstance();
	/**
	 * Built eagerly, so the system property is read exactly once; changing it after the class
	 * loads has no effect.
	 */
	private static final DbBasedAuditRepository instance = new DbBasedAuditRepository();
	/**
	 * Passed to DbUtil.setParam for every TIMESTAMP parameter so times are bound against UTC;
	 * other types get null.
	 */
	private static final Calendar UTC = Calendar.getInstance(TimeZone.getTimeZone("UTC")); 
	private final boolean isDirect;

	private DbBasedAuditRepository() {
		// A missing property defaults to "false", and parseBoolean accepts only "true" in any
		// case, so values such as "yes" or "1" select the update-service path.
		String saveMode = System.getProperty("am.audit.db.direct", Boolean.FALSE.toString());
		this.isDirect = Boolean.parseBoolean(saveMode);
	}

	/**
	 * The casts to Audit throw ClassCastException for any other IAudit implementation.
	 */
	public void save(ISession session, IAudit audit) {
		if (this.isDirect) {
			saveDirectly((Audit)audit);
		} else {
			server.getUpdateService().save(session, (Audit)audit, null);
		}

		// record and save related audit attributes too, separately from the audit record
		try {
			// The audit save above sits outside this try, so its failures propagate unwrapped;
			// only attribute failures are wrapped below.
			for(AuditAttribute attribute : ((Audit)audit).getAttributes()) {
				if (this.isDirect) {
					saveDirectly(attribute);
				} else {
					// Each attribute gets its own session wrapper and commit, so attributes are
					// committed one by one rather than as one unit.
					HibernatePersistenceProvider.SessionWrapper sw = ((PersistenceManager)server.getUpdateService()).getSessionWrapper(false, null);
					try {
						sw.getSession().save(attribute);
						sw.commit();
					} finally {
						// Closing in finally releases the session even when save or commit throws.
						sw.close();
					}
				}
			}
		} catch(Throwable t) {
			log.error("Failed to save audit attributes, but audit record has been saved and committed: " + audit, t);
			throw new UpdateException.OtherReasons("Failed to save audit attributes, but audit record has been saved and committed: " + audit, t);
		}
	}

	public static DbBasedAuditRepository getInstance() {
		return instance;
	}

	/**
	 * Binds one value per column in the same order as the 51-column insert list; adding a column
	 * needs a matching placeholder and a setParam call at the same position.
	 */
	private void saveDirectly(Audit audit) {
		IDbConnectionProvider provider = server.getDbConnectionProvider();
		DbType dbType = provider.getDbType();
		// The connection is taken before the try, so a failure here is not wrapped as
		// DatabaseException and there is nothing to close.
		Connection conn = provider.getConnection();
		PreparedStatement ps = null;
		try {
			if (log.isTraceEnabled()) {
				log.trace("Inserting audit to DB directly for audit=" + audit);
			}
			ps = conn.prepareStatement("insert into am_audit (au_server_id, au_id, au_reported_time, " +
					"au_module_name, au_category, au_type, au_result, au_result_code, au_ext_result_code, au_message, au_tx_id, au_signature, " +
					"au_actor_class, au_actor_uuid, au_actor_id, au_actor_user_store, au_actor_ses_id, au_actor_seg_uuid, au_actor_ip_addr, " +
					"au_real_actor_id, au_real_actor_user_store, au_real_actor_ses_id, au_real_actor_seg_uuid, " +
					"au_client_id, au_client_type, " +
					"au_target_class, au_target_uuid, au_target_id, au_target_user_store, au_target_seg_uuid, au_custom_desc, " +
					"au_attr1_char16, au_attr2_char16, au_attr3_char32, au_attr4_char32, " +
					"au_attr5_char64, au_attr6_char64, au_attr7_char64, au_attr8_char128, " +
					"au_flag1, au_flag2, au_flag3, au_flag4, " +
					"au_attr1_num, au_attr2_num, au_attr3_num, au_attr4_num, " +
					"au_time1, au_time2, au_time3, au_time4) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			// JDBC parameter positions start at 1; each call advances index so position follows
			// call order.
			int index = 1;
			DbUtil.setParam(ps, index++, audit.getServerId(), Types.INTEGER, dbType, null);
			DbUtil.setParam(ps, index++, audit.getId(), Types.BIGINT, dbType, null);
			DbUtil.setParam(ps, index++, audit.getReportedTime(), Types.TIMESTAMP, dbType, UTC);
			DbUtil.setParam(ps, index++, audit.getModuleName(), Types.VARCHAR, dbType, null);
			// A null category or type throws NullPointerException here, which the catch below
			// rewraps as DatabaseException.
			DbUtil.setParam(ps, index++, audit.getCategory().name(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getType().name(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getResult(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getResultCode(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getExtendedResultCode(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getMessage(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getTxId(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getSignature(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getActorClass(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getActorUUID(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getActorId(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getActorUserStore(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getActorSessionId(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getActorSegmentUUID(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getActorIpAddress(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getRealActorId(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getRealActorUserStore(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getRealActorSessionId(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getRealActorSegmentUUID(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getClientId(), Types.VARCHAR, dbType, null);
			// Client type is bound as INTEGER, unlike the surrounding VARCHAR client fields.
			DbUtil.setParam(ps, index++, audit.getClientType(), Types.INTEGER, dbType, null);
			DbUtil.setParam(ps, index++, audit.getTargetClass(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getTargetUUID(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getTargetId(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getTargetUserStore(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getTargetSegmentUUID(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getCustomDescription(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getAttr1Char16(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getAttr2Char16(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getAttr3Char32(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getAttr4Char32(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getAttr5Char64(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getAttr6Char64(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getAttr7Char64(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getAttr8Char128(), Types.VARCHAR, dbType, null);
			// The four flags are bound as BIT and the four numbers that follow as BIGINT.
			DbUtil.setParam(ps, index++, audit.getFlag1(), Types.BIT, dbType, null);
			DbUtil.setParam(ps, index++, audit.getFlag2(), Types.BIT, dbType, null);
			DbUtil.setParam(ps, index++, audit.getFlag3(), Types.BIT, dbType, null);
			DbUtil.setParam(ps, index++, audit.getFlag4(), Types.BIT, dbType, null);
			DbUtil.setParam(ps, index++, audit.getNumber1(), Types.BIGINT, dbType, null);
			DbUtil.setParam(ps, index++, audit.getNumber2(), Types.BIGINT, dbType, null);
			DbUtil.setParam(ps, index++, audit.getNumber3(), Types.BIGINT, dbType, null);
			DbUtil.setParam(ps, index++, audit.getNumber4(), Types.BIGINT, dbType, null);
			DbUtil.setParam(ps, index++, audit.getTime1(), Types.TIMESTAMP, dbType, UTC);
			DbUtil.setParam(ps, index++, audit.getTime2(), Types.TIMESTAMP, dbType, UTC);
			DbUtil.setParam(ps, index++, audit.getTime3(), Types.TIMESTAMP, dbType, UTC);
			DbUtil.setParam(ps, index++, audit.getTime4(), Types.TIMESTAMP, dbType, UTC);
			ps.executeUpdate();
		} catch(Exception e) {
			// Any Exception, SQL or otherwise, is rethrown as a DatabaseException with the cause
			// attached.
			throw new SystemException.DatabaseException("Failed to save audit record", e);
		} finally {
			// Close failures are logged at info and swallowed, so they neither hide an exception
			// from the try nor fail an insert that succeeded.
			try {
				if (ps != null) {
					ps.close();
				}
			} catch(Throwable t) {
				log.info("Exception occurred when closing prepared statement", t);
			}
			try {
				// The connection goes back through the provider rather than conn.close, in its own
				// try so a statement-close failure cannot skip it.
				provider.closeConnection(conn);
			} catch(Throwable t) {
				log.info("Exception occurred when closing connection", t);
			}
		}
	}

	/**
	 * Same open, bind, execute and release pattern as the audit insert, for one attribute row tied
	 * to its audit by server id and audit id.
	 */
	private void saveDirectly(AuditAttribute audit) {
		IDbConnectionProvider provider = server.getDbConnectionProvider();
		DbType dbType = provider.getDbType();
		Connection conn = provider.getConnection();
		PreparedStatement ps = null;
		try {
			if (log.isTraceEnabled()) {
				log.trace("Inserting audit attribute to DB directly for auditId=" + audit.getAuditId() + ", name=" + audit.getName() + ", partIndex=" + audit.getPartIndex());
			}
			ps = conn.prepareStatement("insert into am_audit_attr (aa_server_id, aa_id, aa_name, aa_part, aa_name_upper, aa_datatype, aa_value) values (?, ?, ?, ?, ?, ?, ?)");
			int index = 1;
			DbUtil.setParam(ps, index++, audit.getServerId(), Types.INTEGER, dbType, null);
			DbUtil.setParam(ps, index++, audit.getAuditId(), Types.BIGINT, dbType, null);
			DbUtil.setParam(ps, index++, audit.getName(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getPartIndex(), Types.INTEGER, dbType, null);
			DbUtil.setParam(ps, index++, audit.getNameUpper(), Types.VARCHAR, dbType, null);
			// A null data type throws here and is rewrapped as DatabaseException like any other
			// failure.
			DbUtil.setParam(ps, index++, audit.getDataType().name(), Types.VARCHAR, dbType, null);
			DbUtil.setParam(ps, index++, audit.getValue(), Types.VARCHAR, dbType, null);
			ps.executeUpdate();
		} catch(Exception e) {
			throw new SystemException.DatabaseException("Failed to save audit attribute record", e);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch(Throwable t) {
				log.info("Exception occurred when closing prepared statement", t);
			}
			try {
				provider.closeConnection(conn);
			} catch(Throwable t) {
				log.info("Exception occurred when closing connection", t);
			}
		}
	}
}
