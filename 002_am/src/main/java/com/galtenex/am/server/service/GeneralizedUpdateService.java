/*
 * Runs instruction beans as queries or updates under a session restored from a token. query
 * accepts a null token and then uses the server session; it answers each query bean with its own
 * tabular result. The execute methods prefer the InstructionEngine. A single bean the engine does
 * not support falls back to an InstructionBeanProcessor, which reports any workflow request.
 */
package com.galtenex.am.server.service;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.util.InstructionBeanProcessor;
import com.galtenex.am.core.util.QueryInstructionBeanProcessor;
import com.galtenex.am.core.util.instruction.InstructionEngine;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.TabularResultsetBean;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.server.J2seServerContext;

import java.util.List;
import java.util.Map;

/**
 * Generalized update of several records in one step.
 * <p>
 * The sessionToken can be null in the query() method. In this case, the
 * server session is used.
 */
public class GeneralizedUpdateService {

    public TabularResultsetBean[] query(String sessionToken,
                    InstructionBean[] queryInstructionBeans,
                    Map<String, String> params)
                                    throws BaseException {
        // A null token selects the server session; any non-null token is restored instead.
        ISession session = (sessionToken != null)
                        ? Session.restore(sessionToken)
                        : J2seServerContext.getInstance().getServerSession();
        // Results line up with the input: results[i] answers queryInstructionBeans[i], and an
        // empty input gives an empty array.
        TabularResultsetBean[] results = new TabularResultsetBean[queryInstructionBeans.length];
        for (int i = 0; i < queryInstructionBeans.length; i++) {
            // A fresh processor per bean carries no state from one query to the next.
            QueryInstructionBeanProcessor proc = new QueryInstructionBeanProcessor();
            results[i] = proc.execQuery(session, queryInstructionBeans[i], params);
        }
        return results;
    }

    public ResultTO execute(String sessionToken,
                    InstructionBean instructionBean,
                    Map<String, String> params)
                                    throws BaseException {
        ISession session = Session.restore(sessionToken);
        if (InstructionEngine.isSupported(instructionBean)) {
            InstructionEngine ie = new InstructionEngine();
            return ie.process(session, instructionBean, params);
        }
        ResultTO result = new ResultTO();
        InstructionBeanProcessor proc = new InstructionBeanProcessor();
        // init runs before process and supplies the server context, session and params.
        proc.init(J2seServerContext.getInstance(), session, params);
        proc.process(instructionBean);
        // The result carries a workflow request only if processing created one; otherwise an empty
        // ResultTO is returned.
        if (proc.getWorkflowRequest() != null) {
            result.setWorkflowRequest(proc.getWorkflowRequest().toWorkflowRequestTO());
        }
        return result;
    }

    public List<ResultTO> execute(String sessionToken,
                    List<InstructionBean> instructionBeans,
                    Map<String, String> params)
                                    throws BaseException {
        ISession session = Session.restore(sessionToken);
        // The whole list goes to processAll, with no fallback path for beans the engine does not
        // support.
        InstructionEngine ie = new InstructionEngine();
        return ie.processAll(session, instructionBeans, params);
    }
}
