package com.dalvelia.ihe.service.dicomproxy.tools.appcevaluation;

import java.util.List;

/**
 * The result of one task: site and kh from the task file name, the study fields found by the
 * C-FINDs and the codes as {value, scheme, meaning}. The lists stay null until the parser fills
 * them.
 */
public class AppcEvaluationEntry {

    protected String site;
    protected String kh;

    protected String studyUid;
    protected String admissionId;

    protected List<String> accessionNumbers;
    protected List<String[]> procedureCodeSequences;
    protected List<String[]> performedProtocolCodeSequences;

    public AppcEvaluationEntry() {
        super();
    }

    /**
     * @param taskEntry The parsed task file name, site and kh at the indices AppcEvaluationUtil
     * names.
     */
    public AppcEvaluationEntry(final String[] taskEntry) {
        super();

        this.site = taskEntry[AppcEvaluationUtil.FILE_NAME_PART_INDEX_SITE];
        this.kh = taskEntry[AppcEvaluationUtil.FILE_NAME_PART_INDEX_KH];
    }

    public String getSite() {
        return this.site;
    }

    public String getKh() {
        return this.kh;
    }

    public String getStudyUid() {
        return this.studyUid;
    }

    public void setStudyUid(final String studyUid) {
        this.studyUid = studyUid;
    }

    public String getAdmissionId() {
        return this.admissionId;
    }

    public void setAdmissionId(final String admissionId) {
        this.admissionId = admissionId;
    }

    public List<String> getAccessionNumbers() {
        return this.accessionNumbers;
    }

    public void setAccessionNumbers(final List<String> accessionNumbers) {
        this.accessionNumbers = accessionNumbers;
    }

    public List<String[]> getProcedureCodeSequences() {
        return this.procedureCodeSequences;
    }

    public void setProcedureCodeSequences(final List<String[]> procedureCodeSequences) {
        this.procedureCodeSequences = procedureCodeSequences;
    }

    public List<String[]> getPerformedProtocolCodeSequences() {
        return this.performedProtocolCodeSequences;
    }

    public void setPerformedProtocolCodeSequences(final List<String[]> performedProtocolCodeSequences) {
        this.performedProtocolCodeSequences = performedProtocolCodeSequences;
    }

}
