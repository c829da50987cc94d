/*
 * Writes credential search results into Lucene indexes kept in one directory per UUID and searches
 * them for the credentials a user can see. saveIndexUCMAvailableCredentialTO turns each result
 * into fields through UCMIndexAvailableCredential and hands them to addIndex, which writes one
 * document per result. getIndexAvailableCredentialIDs uses searchIndex to search the user's own
 * index together with the index of each of the user's groups. It returns the credentialId field of
 * every hit. Both paths get the directory and the field set from UCMIndexAvailableCredential.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.UCMCredentialSearchResultTO;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.Directory;

/**
 * Lucene index of the credentials available to a user or group.
 */
public class UCMRepositoryIndex {
	private static Logger log = Logger.getLogger(UCMRepositoryIndex.class);
	// The credential ID untokenized, so that it matches one credential's document exactly.
	private static final String FIELDNAME_CREDENTIAL_ID_EXACT = "credentialIdExact";
	private IServerContext serverContext;

	public UCMRepositoryIndex(IServerContext _serverContext) {
		serverContext = _serverContext;
	}
	
	/**
	 * Returns the credential IDs matching queryString across the user's index and each group's
	 * index, in descending score order. Directories without an index are skipped, and if none
	 * exists the result is empty. Any failure is logged and rethrown as UCMException.
	 */
	public List<String> getIndexAvailableCredentialIDs(ISession session, String queryString) {
		List<String> result = new ArrayList<String>();
		
		UCMIndexAvailableCredential index = new UCMIndexAvailableCredential();
		
		// The keys produced for an empty result object are the field names the query is parsed
		// against.
		String[] fieldNames = index.getFields(new UCMCredentialSearchResultTO()).keySet().toArray(new String[0]);
		
		try {
			List<Directory> dirs = new ArrayList<Directory>();
			
			Directory userDirectory = index.getDirectory(session.getUserUUID());
			if (DirectoryReader.indexExists(userDirectory)) {
				dirs.add(userDirectory);
			}
			
			if (session.getAuthenticatedUser().getGroups() != null) {
				for (IGroup group : session.getAuthenticatedUser().getGroups()) {
					Directory groupDirectory = index.getDirectory(group.getUUID());
					if (DirectoryReader.indexExists(groupDirectory)) {
						dirs.add(groupDirectory);
					}
				}
			}
			
			List<Document> docs = searchIndex(queryString, fieldNames, dirs.toArray(new Directory[0]));
			for(int i=0; i < docs.size(); i++) {
				// Each hit adds one entry, so a credential that matches in both the user's and a
				// group's index appears twice.
				result.add(docs.get(i).get("credentialId"));
			}
			return result;
		} catch (ParseException parseException) {
			log.error("Failed to parse query '" + queryString + "'", parseException);
			throw new UCMException("Failed to parse query '" + queryString + "'", parseException);
		} catch (IOException ioe) {
			log.error("File exception msg='" + ioe.getLocalizedMessage() + "'", ioe);
			throw new UCMException("File exception msg='" + ioe.getLocalizedMessage() + "'", ioe);
		} catch (Exception e) {
			log.error("Unknown exception msg='" + e.getLocalizedMessage() + "'", e);
			throw new UCMException("Unknown exception msg='" + e.getLocalizedMessage() + "'", e);
		}
	}

	/**
	 * Writes one document per search result into the directory for requesterRoleUUID; openMode
	 * decides whether existing documents are kept, and replaceExisting replaces a kept document of
	 * the same credential ID.
	 */
	public void saveIndexUCMAvailableCredentialTO(ISession session, List<UCMCredentialSearchResultTO> result, String requesterRoleUUID,
			IndexWriterConfig.OpenMode openMode, boolean replaceExisting) throws IOException {
		UCMIndexAvailableCredential index = new UCMIndexAvailableCredential();
		Directory indexDir = index.getDirectory(requesterRoleUUID);
		
		List<Collection<Field>> listFields = new ArrayList<Collection<Field>>();
		for(UCMCredentialSearchResultTO credentialResult : result) {
			Collection<Field> fields = index.getFields(credentialResult).values();
			listFields.add(fields);
		}
		addIndex(listFields, indexDir, openMode, replaceExisting);
	}
	
	/**
	 * Opens one writer for all documents and closes it in finally even on failure. The close goes
	 * through the quiet close, so an error while closing is not reported. openMode has Lucene's
	 * meaning: CREATE discards the existing index, APPEND keeps it, and CREATE_OR_APPEND creates
	 * one only when absent.
	 */
	private void addIndex(List<Collection<Field>> listFields, Directory directory, IndexWriterConfig.OpenMode openMode, boolean replaceExisting) {
		IndexWriter writer = null;
		try {
			IndexWriterConfig config = new IndexWriterConfig(IUCMIndex.VERSION, IUCMIndex.defaultAnalyzer);
			config.setOpenMode(openMode);	
			writer = new IndexWriter(directory, config);
			
			for(Collection<Field> fields : listFields) {
				Document document = new Document();
				for(Field field : fields) {
					// Null entries from getFields are skipped rather than added.
					if (field == null) {
						continue;
					}
					document.add(field);
				}
				String credentialId = document.get(UCMIndexAvailableCredential.FIELDNAME_CREDENTIAL_ID);
				if (credentialId != null) {
					// Not stored, so it serves only as the term for updateDocument and is not
					// returned with search hits.
					document.add(new StringField(FIELDNAME_CREDENTIAL_ID_EXACT, credentialId, Field.Store.NO));
				}
				if (replaceExisting && credentialId != null) {
					// updateDocument deletes every document holding this exact ID and then adds
					// the new one, so repeated saves leave one copy per credential in this
					// directory; a document without an ID is always appended.
					writer.updateDocument(new Term(FIELDNAME_CREDENTIAL_ID_EXACT, credentialId), document);
				} else {
					writer.addDocument(document);
				}
			}
		} catch (Exception e) {
			log.error("Failed to add index, msg=" + e.getMessage());
			throw new UCMException("Failed to add index, msg=" + e.getMessage(), e);
		} finally {
			close(writer);
		}
	}
	
	/**
	 * Opens one reader per directory and combines them in a MultiReader, so a single query ranks
	 * hits from all indexes together.
	 */
	private List<Document> searchIndex(String queryString, String[] fields, Directory[] dirs) 
			throws IOException, ParseException {
		List<IndexReader> readers = new ArrayList<IndexReader>();
		MultiReader multiReader = null;
		try{
			for(Directory directory : dirs) {
				readers.add(DirectoryReader.open(directory));
			}
			multiReader = new MultiReader(readers.toArray(new IndexReader[0]));
			// When there are no documents at all, an empty list is returned before the query is
			// parsed, so a malformed query raises no ParseException in that case.
			if(multiReader.maxDoc()<1){
				return new ArrayList<Document>();
			}
			IndexSearcher searcher = new IndexSearcher(multiReader);
			Query query = new MultiFieldQueryParser(
					IUCMIndex.VERSION, fields, IUCMIndex.defaultAnalyzer).parse(queryString);
			// Sized to maxDoc so that every matching document is collected, not just a fixed top
			// N; the hits come back in descending score order.
			TopScoreDocCollector collector = TopScoreDocCollector.create(multiReader.maxDoc(), true);
			searcher.search(query, collector);
			ScoreDoc[] hits = collector.topDocs().scoreDocs;

			List<Document> documents = new ArrayList<Document>();
			
			for (int i = 0; i < hits.length; i++) {
				// Loads the stored fields of each hit while the readers are still open.
				documents.add(searcher.doc(hits[i].doc));
			}
			return documents;
		} finally{
			close(multiReader);
			if (readers.isEmpty()) {
				for (IndexReader reader : readers) {
					close(reader);					
				}
			}
		}
	}
	
	// Closes quietly, ignoring any failure.
	private void close(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (Throwable t) {			
		}
		
	}
	
}
