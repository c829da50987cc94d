/*
 * Builds a report of the users in each segment that matches a segment id parameter, limited to
 * segments the caller has a right to see and optionally filtered by account status. setParameters
 * must run first, because it sets the segment id, the status filter and the CSV flag.
 * getDataSource first loads every authentication realm into a map keyed by realm id. It then walks
 * the matching segments and their users and adds one UserGroupBySegment bean per kept user to
 * reportListing. Finally it wraps that list in a Jasper bean data source, or in a CSV data source
 * when the format is CSV.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.auth.IAuthnRealm;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.impl.Segment;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AuthnAccountTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.LoginAccountTO;
import com.galtenex.am.dto.bean.UserTO;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.log4j.Logger;

public class UserGroupBySegmentReport extends AbstractReport {
	
	private String segmentId;
	private List<String> accountStatus;
	/**
	 * Keyed by realm id (r.getId()), not by UUID, so that lookups by AuthnAccountTO.getRealmId()
	 * in getUserListing hit; filled only by getAllRealms.
	 */
	private Map<String, IAuthnRealm> UUIDRealmsMap = new HashMap<String, IAuthnRealm>();
	private static final String PARAM_SEGMENT_ID = "0_SEGMENT_ID";
	private static final String PARAM_USER_ACCOUNT_STATUS = "1_USER_ACCOUNT_STATUS";
	private List<UserGroupBySegment> reportListing = new LinkedList<UserGroupBySegment>();
	private Logger logger = Logger.getLogger( UserGroupBySegmentReport.class );
	private StopWatch sw = StopWatch.getInstance();
	private boolean isCSV = false;
	
	/**
	 * Get Segment And Execute Report Listing
	 */
	private void getSegmentAndReportListing () {
		// Realms are loaded only when at least one segment matches, and segments for which
		// checkUserHasSegmentRight fails add no rows.
		List<Segment> results = ReportSegmentRepository.getSegmentBySegmentId(segmentId);
		if ( results != null && results.size() > 0 ) {
			getAllRealms();
			Iterator<Segment> it = results.iterator();
			while ( it.hasNext() ) {
				Segment obj = it.next();
				if ( obj != null && checkUserHasSegmentRight ( obj.getUUID()) ) {
					getUserListing ( obj );
				}
			}
		}
	}
	
	/**
	 * Report Objects of Segment into Report Listing
	 */
	private void getUserListing ( Segment seg ) {
	
		ReportDataObject rptdo = new ReportDataObject();
		
		sw.lapse("listObjectsInSegment");
		// Lists user objects in the segment with an empty Criterion and an empty option map.
		Collection<IBaseObject> results = J2seServerContext.getInstance().getSegmentService().listObjectsInSegment(
				J2seServerContext.getInstance().getServerSession(), seg,
				EnumConstant.ObjectClass.User, new Criterion(), true, new HashMap<String, String>());
		sw.lapse("listObjectsInSegment.returned");	
		
		sw.lapse("getCompleteUser for " + results.size() + " users");
		if ( results != null && results.size() > 0 ) {
			Iterator<IBaseObject> it = results.iterator();
			while ( it.hasNext() ) {
				IBaseObject obj = it.next();
				if ( obj != null ) {
					IQueryService queryService = J2seServerContext.getInstance().getQueryService();
					// Each listed object is cast to IUser and reloaded through the query service,
					// and every later field is read from the reloaded user.
					IUser user = queryService.getCompleteUser(J2seServerContext.getInstance().getServerSession(), (IUser) obj, null, null);
					if ( user != null ) {
						// An empty or null filter keeps every user. With a filter holding one
						// status name, a user whose status name is absent from it is skipped, and
						// so is a user with a null status.
						if ( accountStatus != null && accountStatus.size() > 0 ) {
							if ( user.getStatus() == null || !accountStatus.contains(user.getStatus().name()) ) {
								continue;
							}
						}						
						UserGroupBySegment u = new UserGroupBySegment ( seg.getUUID(), seg.getId(), seg.getName(), isCSV );
						u.setUserId(user.getId() );
						// "-" can only show when no filter is set, since the filter drops users
						// with a null status.
						u.setUserAccountStatus( ( user.getStatus() != null ) ? user.getStatus().toString() : "-" );
						UserTO uTO = user.toUserTO();
						// A user whose authn account map is null gets no row at all. A non-null
						// but empty map still gives a row with blank realm and login module
						// columns.
						if ( uTO.getAuthnAccounts() != null ) {
							// The TreeMap is keyed by login module id, so a module shared by
							// several realms appears once and the output is sorted by id.
							SortedMap<String, String>  loginModuleCumStatusMap = new TreeMap<String, String>();
							Map<String,AuthnAccountTO> authAccs = uTO.getAuthnAccounts();
							Map<String,LoginAccountTO> loginAccs = uTO.getLoginAccounts();
							if ( authAccs != null && authAccs.size() > 0) {
								StringBuffer realmIdCumStatus = new StringBuffer();
								Iterator<AuthnAccountTO> it2 = authAccs.values().iterator();
								while ( it2.hasNext() ) {
									AuthnAccountTO authAccount = it2.next();
									realmIdCumStatus.append(authAccount.getRealmId());
									realmIdCumStatus.append(" (");
									realmIdCumStatus.append(authAccount.getStatus().toString());
									realmIdCumStatus.append(")");
									realmIdCumStatus.append(rptdo.getLineSeparator());
									if ( UUIDRealmsMap != null && UUIDRealmsMap.size() > 0 ) {
										// A realm id missing from the map gives null here, so each
										// account's realm must have been loaded by getAllRealms.
										IAuthnRealm r = UUIDRealmsMap.get ( authAccount.getRealmId() );
										List<ILoginModule> lmList = r.getLoginModules();
										Iterator<ILoginModule> it3 = lmList.iterator();
										while ( it3.hasNext() ) {
											ILoginModule log = it3.next();
											// A real login account entry always overwrites a
											// placeholder. A placeholder is only added when the id
											// is absent, so for a module listed under realms A and
											// B, the account status wins whichever realm comes
											// first.
											if ( loginAccs.containsKey( log.getId() ) ) {
												LoginAccountTO l = loginAccs.get( log.getId() );
												loginModuleCumStatusMap.put ( l.getLoginModuleId(), ( l.getLoginModuleId() + " (" + l.getStatus().toString() + ")" ) );
											} else {
												if ( !loginModuleCumStatusMap.containsKey( log.getId() )){
													loginModuleCumStatusMap.put ( log.getId(), ( log.getId() + " (No account)" ) );
												}
											}
										}	
									}	
								} //end AuthnAccounts
								u.setRealmIdCumStatus ( realmIdCumStatus.toString() );
							}
							
							// Joins the entries in ascending login module id order, each followed
							// by the format's line separator.
							if ( loginModuleCumStatusMap != null && loginModuleCumStatusMap.size() > 0 ) {
								StringBuffer loginModuleCumStatus = new StringBuffer(); 
								Iterator<String> it4 = loginModuleCumStatusMap.values().iterator();
								while ( it4.hasNext() ) {
									String l = it4.next();
									loginModuleCumStatus.append(l);
									loginModuleCumStatus.append(rptdo.getLineSeparator());
								}							
								u.setLoginModuleIdCumStatus( loginModuleCumStatus.toString() );
							}
							
							reportListing.add ( u );
						}

					}
				}	
			}	
		}
		sw.lapse("getCompleteUser.returned");	
	}
	
	/**
	 * Get All Realms into Realm Map
	 */
	private void getAllRealms() {
		// Fetches realms with null criteria. Each is then re-fetched by UUID, and that result is
		// the one stored and later asked for its login modules.
		Collection<IAuthnRealm> rr = RealmRepository.getInstance().findAuthnRealmsByCriteria(
				J2seServerContext.getInstance().getServerSession(), null );
		Iterator<IAuthnRealm> it = rr.iterator();
		while ( it.hasNext() ) {
			IAuthnRealm r = it.next();
			r = RealmRepository.getInstance().findCompleteAuthnRealmByUUID(
					J2seServerContext.getInstance().getServerSession(), r.getUUID() );
			UUIDRealmsMap.put ( r.getId(), r );
		}
	}	

	@Override
	public ReportDataSource getDataSource() {
		
		// Timing covers only data gathering; the log is printed before the Jasper data source is
		// built.
		callStopWatchToStartTracking( sw );
		
		getSegmentAndReportListing();
		
		callStopWatchToPrintLog( sw , logger );
		
		// An empty listing is swapped for a fresh empty list, giving a data source with no rows.
		JRDataSource jr = new JRBeanCollectionDataSource(reportListing.size()>0?reportListing:new ArrayList<UserGroupBySegment>());
		
		// For CSV the bean data source built above is replaced by one made from the same beans as
		// IReportDataObject rows.
		if ( isCSV ) {
			List<UserGroupBySegment> cBeans = reportListing.size()>0?reportListing:new ArrayList<UserGroupBySegment>();			
			List<IReportDataObject> beans = new ArrayList<IReportDataObject>();
			Iterator it = cBeans.iterator();
			while ( it.hasNext() ) {
				IReportDataObject bean = ( UserGroupBySegment )it.next();
				beans.add ( bean );
			}
			// The binary class name with "$" must match the nested class, and FIELD_NAMES gives
			// the CSV columns.
			jr = createCSVDataSource( beans, "com.galtenex.am.report.UserGroupBySegmentReport$UserGroupBySegment", UserGroupBySegment.FIELD_NAMES );
		}
		return new ReportDataSource ( jr, false );
	}

	@Override
	public String getDescription() {
		return "User Group By Segment Report";
	}

	@Override
	public String getName() {
		return "User Group By Segment Report";
	}
	
	@Override
	public void setParameters(Map<String, String> params) {
		super.setParameters( params );
		
		// A missing segment id becomes an empty string and is passed to the segment lookup as is.
		segmentId = ( params.get ( PARAM_SEGMENT_ID ) != null ) ? params.get( PARAM_SEGMENT_ID ) : "";	
		String accountSts = ( params.get( PARAM_USER_ACCOUNT_STATUS ) != null ) ? params.get( PARAM_USER_ACCOUNT_STATUS ) : "";
		if ( accountSts != null ) {
			// Writes a translated label form of the status back into the caller's map, so params
			// must be mutable. The filter below is still built from the raw comma-separated value.
			params.put(PARAM_USER_ACCOUNT_STATUS, appendLabelPrefixTranslateValue(TypeUtil.listSingleValue(accountSts)));
		}
		accountStatus = ReportUtil.convertCommaStringToList( accountSts );
				
		// Only the exact value "CSV" turns CSV output on, and nothing here turns it off again.
		if ( params.get( "format" ) != null && params.get( "format" ).length() > 0 && params.get( "format" ).equals("CSV") ) {
			isCSV = true;
		}
	}
	
	/**
	 * One report row. Jasper's bean data source reads its getters by property name, so getter
	 * names must match the report's field names.
	 */
	public static class UserGroupBySegment extends ReportSegment {	
		
		
		/**
		 * Picks the line separator for multi-line cells from the format flag, so it must match the
		 * separator used to build this row's joined strings.
		 */
		public UserGroupBySegment ( String segmentUUID, String segmentId, String segmentName, boolean isCSV ) {
			super ( segmentUUID, segmentId, segmentName );
			setLineSeparatorByReportFormat( isCSV );
		}
		
		private String userId;
		/**
		 * Holds one "realmId (status)" entry per authn account, each ending with the line
		 * separator.
		 */
		private String realmIdCumStatus;
		/**
		 * Holds one "moduleId (status)" or "moduleId (No account)" entry per login module, sorted
		 * by id.
		 */
		private String loginModuleIdCumStatus;
		private String userAccountStatus;
		
		/**
		 * Field Names
		 */
		public static final Set<String> FIELD_NAMES = Collections.unmodifiableSet(
			new TreeSet<String>(
				Arrays.asList("segmentId", "segmentName", "userAccountStatus", "userId", "realmIdCumStatus", "loginModuleIdCumStatus" )
			)
		);		
		
		public void setUserId(String userId) {
			this.userId = userId;
		}
		
		public String  getUserId() {
			return this.userId;
		}
				
		public void setUserAccountStatus(String userAccountStatus) {
			this.userAccountStatus = userAccountStatus;
		}
		
		public String  getUserAccountStatus() {
			return this.userAccountStatus;
		}
		
		public void setRealmIdCumStatus(String realmIdCumStatus) {
			this.realmIdCumStatus = realmIdCumStatus;
		}
		
		public String  getRealmIdCumStatus() {
			return this.realmIdCumStatus;
		}
		
		public void setLoginModuleIdCumStatus(String loginModuleIdCumStatus) {
			this.loginModuleIdCumStatus = loginModuleIdCumStatus;
		}
		
		public String  getLoginModuleIdCumStatus() {
			return this.loginModuleIdCumStatus;
		}
				
	}	

}
