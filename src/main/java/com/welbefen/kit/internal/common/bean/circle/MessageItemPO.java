/*
 * Models one message as received from JSON, with scalar fields for ids, flags and type strings,
 * plus typed attachment objects built from raw fastjson values. Object-typed setters accept either
 * a JSONObject, which is converted into a new bean through mapToBean, or an already built bean,
 * and ignore anything else. updateAttachments is the parsing path for raw attachment data: it
 * resets the uploaded file list and hands each JSON object to parseAttach. parseAttach sorts the
 * object by its type field and, for mmodule entries, by app_type into one of the typed attachment
 * fields. Reply details are likewise derived when setReplied_to_objects is called.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.AbstractPO;

import java.util.ArrayList;
import java.util.Iterator;

public class MessageItemPO extends AbstractPO {
    public int getSender_id() {
        return sender_id;
    }

    public void setSender_id(int sender_id) {
        this.sender_id = sender_id;
    }

    private static final long					serialVersionUID	= -2221991854675714998L;

    private int									id;

    private int									sender_id;

    private int									group_id;

    private String								conversation_id;

    /**
     * Kept as a string alongside repliedToId, which is an int derived separately from
     * replied_to_objects; no method here keeps the two in step.
     */
    private String								replied_to_id;

    private JSONArray							replied_to_objects;

    /**
     * Has no setter; only setReplied_to_objects assigns it and repliedToId.
     */
    private String								repliedToType;

    private int									repliedToId;

    private String								app_type;

    private boolean								system;

    private boolean								direct;

    private String								created_at;

    private String								shared_message_id;

    private boolean								deleted;

    private String								type;

    private int									thread_id;

    private WBTextBodyPO						body;

    private MessageAttributePO					bookmarked_by;

    private MessageAttributePO					liked_by;

    private ArrayList<WBNormalMessageAttachmentPO>	attachments;

    /**
     * Receives whatever setAttachments gets that is not an ArrayList, including null; getAttac
     * exposes it unparsed.
     */
    private Object								attac;

    private String								formatedUpdateTime;

    /**
     * Each typed attachment field holds at most one object; parseAttach or the matching setter
     * overwrites any earlier value.
     */
    private WBTaskAttachmentPO					taskVO;

    private ActivityAttachmentPO				activityVO;

    private WBQuestionAttachmentPO				questionVO;

    private WBVoteAttachmentPO					voteVO;

    private WBWebAttachmentPO					webVO;

    private AnnouceAttachmentPO					annouceVO;

    private GraphAttachmentPO                   graphVO;


    private JSONObject                          from_app;

    private int                                 state;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getGroup_id() {
        return group_id;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public String getConversation_id() {
        return conversation_id;
    }

    public void setConversation_id(String conversation_id) {
        this.conversation_id = conversation_id;
    }

    public String getReplied_to_id() {
        return replied_to_id;
    }

    public void setReplied_to_id(String replied_to_id) {
        this.replied_to_id = replied_to_id;
    }

    public JSONArray getReplied_to_objects() {
        return replied_to_objects;
    }

    public void setReplied_to_objects(JSONArray replied_to_objects) {
        this.replied_to_objects = replied_to_objects;
        // Only the first element is read, and an empty array leaves the previously derived type
        // and id untouched. For example, [{"type":"message","id":12}, ...] yields repliedToType
        // "message" and repliedToId 12. The array is expected to be non-null, and getIntValue
        // gives 0 if the first element has no id.
        if(replied_to_objects.size() > 0 ){
            JSONObject object = replied_to_objects.getJSONObject(0);
            this.repliedToType = object.getString("type");
            this.repliedToId = object.getIntValue("id");
        }
    }

	public String getRepliedToType() {
		return repliedToType;
	}

	public int getRepliedToId() {
		return repliedToId;
	}

	public String getApp_type() {
        return app_type;
    }

    public void setApp_type(String app_type) {
        this.app_type = app_type;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public boolean isDirect() {
        return direct;
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getShared_message_id() {
        return shared_message_id;
    }

    public void setShared_message_id(String shared_message_id) {
        this.shared_message_id = shared_message_id;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getThread_id() {
        return thread_id;
    }

    public void setThread_id(int thread_id) {
        this.thread_id = thread_id;
    }

    public WBTextBodyPO getBody() {
        return body;
    }

    /**
     * A JSONObject is mapped into a fresh WBTextBodyPO, and a ready WBTextBodyPO is stored as is;
     * null or any other type leaves the current body unchanged. The other Object setters below
     * follow the same pattern for their own types.
     */
    public void setBody(Object body) {
        if (body != null && body instanceof JSONObject)
            this.body = (WBTextBodyPO) new WBTextBodyPO().mapToBean((JSONObject) body);
        else if (body != null && body instanceof WBTextBodyPO)
            this.body = (WBTextBodyPO) body;
    }

    public MessageAttributePO getBookmarked_by() {
        return bookmarked_by;
    }

    public void setBookmarked_by(Object bookmarked_by) {
        if (bookmarked_by != null && bookmarked_by instanceof JSONObject)
            this.bookmarked_by = (MessageAttributePO) new MessageAttributePO().mapToBean((JSONObject) bookmarked_by);
        else if (bookmarked_by != null && bookmarked_by instanceof MessageAttributePO)
            this.bookmarked_by = (MessageAttributePO) bookmarked_by;
    }

    public MessageAttributePO getLiked_by() {
        return liked_by;
    }

    public void setLiked_by(Object liked_by) {
        if (liked_by != null && liked_by instanceof JSONObject)
            this.liked_by = (MessageAttributePO) new MessageAttributePO().mapToBean((JSONObject) liked_by);
        else if (liked_by != null && liked_by instanceof MessageAttributePO)
            this.liked_by = (MessageAttributePO) liked_by;

    }

    public ArrayList<WBNormalMessageAttachmentPO> getAttachments() {
        return attachments;
    }

    public Object getAttac() {
        return attac;
    }

    // Lists are taken as parsed attachments; anything else is kept raw in attac.
    public void setAttachments(Object attachments) {
        // The cast is unchecked, so element types are not verified here. Neither branch clears the
        // field that the other branch sets.
        if (attachments != null && attachments instanceof ArrayList)
            this.attachments = (ArrayList<WBNormalMessageAttachmentPO>) attachments;
        else
            this.attac = attachments;
    }

    public String getFormatedUpdateTime() {
        return formatedUpdateTime;
    }

    public void setFormatedUpdateTime(String formatedUpdateTime) {
        this.formatedUpdateTime = formatedUpdateTime;
    }

    public WBTaskAttachmentPO getTaskVO() {
        return taskVO;
    }

    public void setTaskVO(Object taskVO) {
        if (taskVO != null && taskVO instanceof JSONObject)
            this.taskVO = (WBTaskAttachmentPO) new WBTaskAttachmentPO().mapToBean((JSONObject) taskVO);
        else if (taskVO != null && taskVO instanceof WBTaskAttachmentPO)
            this.taskVO = (WBTaskAttachmentPO) taskVO;
    }
    
    public GraphAttachmentPO getGraphVO() {
        return graphVO;
    }

    public void setGraphVO(Object graphVO) {
        if (graphVO != null && graphVO instanceof JSONObject)
            this.graphVO = (GraphAttachmentPO) new GraphAttachmentPO().mapToBean((JSONObject) graphVO);
        else if (graphVO != null && graphVO instanceof GraphAttachmentPO)
            this.graphVO = (GraphAttachmentPO) graphVO;
    }

    public ActivityAttachmentPO getActivityVO() {
        return activityVO;
    }

    public void setActivityVO(Object activityVO) {
        if (activityVO != null && activityVO instanceof JSONObject)
            this.activityVO = (ActivityAttachmentPO) new ActivityAttachmentPO().mapToBean((JSONObject) activityVO);
        else if (activityVO != null && activityVO instanceof ActivityAttachmentPO)
            this.activityVO = (ActivityAttachmentPO) activityVO;
    }

    public WBQuestionAttachmentPO getQuestionVO() {
        return questionVO;
    }

    public void setQuestionVO(Object questionVO) {
        if (questionVO != null && questionVO instanceof JSONObject)
            this.questionVO = (WBQuestionAttachmentPO) new WBQuestionAttachmentPO().mapToBean((JSONObject) questionVO);
        else if (questionVO != null && questionVO instanceof WBQuestionAttachmentPO)
            this.questionVO = (WBQuestionAttachmentPO) questionVO;
        
    }

    public WBVoteAttachmentPO getVoteVO() {
        return voteVO;
    }

    public void setVoteVO(Object voteVO) {
        if (voteVO != null && voteVO instanceof JSONObject)
            this.voteVO = (WBVoteAttachmentPO) new WBVoteAttachmentPO().mapToBean((JSONObject) voteVO);
        else if (voteVO != null && voteVO instanceof WBVoteAttachmentPO)
            this.voteVO = (WBVoteAttachmentPO) voteVO;
    }

    public WBWebAttachmentPO getWebVO() {
        return webVO;
    }

    public void setWebVO(Object webVO) {
        if (webVO != null && webVO instanceof JSONObject)
            this.webVO = (WBWebAttachmentPO) new WBWebAttachmentPO().mapToBean((JSONObject) webVO);
        else if (webVO != null && webVO instanceof WBWebAttachmentPO)
            this.webVO = (WBWebAttachmentPO) webVO;
    }

    public AnnouceAttachmentPO getAnnouceVO() {
        return annouceVO;
    }

    public void setAnnouceVO(Object annouceVO) {
        if (annouceVO != null && annouceVO instanceof JSONObject)
            this.annouceVO = (AnnouceAttachmentPO) new AnnouceAttachmentPO().mapToBean((JSONObject) annouceVO);
        else if (annouceVO != null && annouceVO instanceof AnnouceAttachmentPO)
            this.annouceVO = (AnnouceAttachmentPO) annouceVO;
    }

    /**
     * Parses raw attachment data given as a single JSONObject or a JSONArray of them. The
     * parameter shadows the attac field, which is not touched. Because parseAttach reads app_type
     * and sender_id, both must be set before this call so that mmodule entries route correctly and
     * uploaded files carry the sender.
     */
    public void updateAttachments(Object attac) {
        if (attac != null) {
            // A non-null argument always replaces the uploaded file list with an empty one,
            // discarding earlier entries, even if the argument is neither a JSONObject nor a
            // JSONArray; null leaves everything as it was.
            attachments = new ArrayList<WBNormalMessageAttachmentPO>();
            if (attac instanceof JSONObject) {
                parseAttach((JSONObject) attac);
            } else if (attac instanceof JSONArray) {
                for (Iterator iterator = ((JSONArray) attac).iterator(); iterator.hasNext();) {
                    // Each array element is cast to JSONObject, so an array holding any other kind
                    // of value throws ClassCastException here.
                    JSONObject obj = (JSONObject) iterator.next();
                    parseAttach(obj);
                }
            }
        }
    }

    /**
     * Requires attachments to be non-null, as set up by updateAttachments or setAttachments,
     * because uploaded files are appended to it. Entries whose type matches none of the three
     * checked values are ignored.
     */
    public void parseAttach(JSONObject obj) {
        if ("uploaded_file".equals(obj.get("type"))) {
            WBNormalMessageAttachmentPO attac = (WBNormalMessageAttachmentPO) new WBNormalMessageAttachmentPO()
                    .mapToBean(obj);
            // Stamps each file with this message's sender id, so sender_id must already be set
            // when parsing runs.
            attac.setSender_id(getSender_id());
            attachments.add(attac);
        } else if ("mmodule".equals(obj.get("type"))) {
            // For mmodule entries the message-level app_type, not anything in obj, picks the
            // target. mini_task, event, question, poll and announcement map to their own types,
            // and any other value, including null, falls through to webVO.
            if ("mini_task".equals(app_type))
                taskVO = (WBTaskAttachmentPO) new WBTaskAttachmentPO().mapToBean(obj);
            else if ("event".equals(app_type))
                activityVO = (ActivityAttachmentPO) new ActivityAttachmentPO().mapToBean(obj);
            else if ("question".equals(app_type))
                questionVO = (WBQuestionAttachmentPO) new WBQuestionAttachmentPO().mapToBean(obj);
            else if ("poll".equals(app_type))
                voteVO = (WBVoteAttachmentPO) new WBVoteAttachmentPO().mapToBean(obj);
            else if ("announcement".equals(app_type))
                annouceVO = (AnnouceAttachmentPO) new AnnouceAttachmentPO().mapToBean(obj);
            else
                webVO = (WBWebAttachmentPO) new WBWebAttachmentPO().mapToBean(obj);
        }else if("share_link".equals(obj.get("type"))){
            // share_link entries fill graphVO; a later share_link in the same array replaces an
            // earlier one.
            graphVO = (GraphAttachmentPO) new GraphAttachmentPO().mapToBean(obj);
        }
    }

    public JSONObject getFrom_app() {
        return from_app;
    }

    public void setFrom_app(JSONObject from_app) {
        this.from_app = from_app;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

}
