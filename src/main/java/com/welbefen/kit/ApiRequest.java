package com.welbefen.kit;

import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;

import java.util.List;
import java.util.TreeMap;

import org.apache.http.NameValuePair;

/**
 * Wrapper for an api request.
 * 
 */
public class ApiRequest {

  /**
   * The mx method instance.
   */
  private MXMethod                method;
  /**
   * The mx interface.
   */
  private MXInterface             mxInterface;
  /**
   * The interface's path as formatted when it was set, so that a later insertParam on the same
   * constant does not change where this request goes.
   */
  private String                  formatFace;
  /**
   * The headers.
   */
  private TreeMap<String, String> headers;
  /**
   * The params.
   */
  private List<NameValuePair>     params;
  /**
   * The upload file list.
   */
  private List<UploadFile>        uploadFiles;
  /**
   * -999 until a network id is set; any other value is sent as the NETWORK-ID header.
   */
  private int                     networkId            = -999;

  /**
   * Sends the request through the gzip client instead of the base client.
   */
  private boolean                 gzip                 = false;

  private String                  tag;

  /**
   * Instantiates a new mx api request.
   */
  public ApiRequest() {
    super();
  }

  /**
   * Gets the {@link MXMethod}.
   * 
   * @return the method
   */
  public MXMethod getMethod() {
    return method;
  }

  /**
   * Sets the {@link MXMethod} .
   * 
   * @param method
   * the method to set
   */
  public void setMethod(MXMethod method) {
    this.method = method;
  }

  /**
   * Gets the {@link MXInterface} .
   * 
   * @return the mxInterface
   */
  public MXInterface getInterface() {
    return mxInterface;
  }

  /**
   * Sets the {@link MXInterface} .
   * 
   * @param mxInterface
   * the mxInterface to set
   */
  public void setInterface(MXInterface mxInterface) {
    this.mxInterface = mxInterface;
    this.formatFace = mxInterface.getFormatFace();
  }

  public String getFormatFace() {
    return formatFace;
  }

  /**
   * Gets the header.
   * 
   * @return the headers
   */
  public TreeMap<String, String> getHeaders() {
    return headers;
  }

  /**
   * Sets the header,which is a map.
   * 
   * @param headers
   * the headers to set
   */
  public void setHeaders(TreeMap<String, String> headers) {
    this.headers = headers;
  }

  /**
   * Gets the params.
   * 
   * @return the params
   */
  public List<NameValuePair> getParams() {
    return params;
  }

  /**
   * Sets params.
   * 
   * @param params
   * the params to set
   */
  public void setParams(List<? extends NameValuePair> params) {
    this.params = (List<NameValuePair>) params;
  }

  /**
   * Gets the upload file list.
   * 
   * @return the uploadFiles
   */
  public List<UploadFile> getUploadFiles() {
    return uploadFiles;
  }

  /**
   * Sets the upload file list.
   * 
   * @param uploadFiles
   * the uploadFiles to set
   */
  public void setUploadFiles(List<UploadFile> uploadFiles) {
    this.uploadFiles = uploadFiles;
  }

  public int getNetworkId() {
    return networkId;
  }

  public void setNetworkId(int networkId) {
    this.networkId = networkId;
  }

  public boolean isGzip() {
    return gzip;
  }

  public void setGzip(boolean gzip) {
    this.gzip = gzip;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public String getTag() {
    return tag;
  }
}
