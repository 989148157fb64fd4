/*
 * Uploads a local file or an input stream as a multipart POST, and records the id and URL the
 * server returns. The id then drives delete and download. Either a File or an InputStream supplies
 * the content, and the stream wins when both are set. fileName serves as both the multipart part
 * name and the uploaded file name. asyncSave runs the same upload inside a jdeferred promise.
 */
package cn.sellelia.baas.sdk.model;

import cn.sellelia.baas.sdk.BaseModel;
import cn.sellelia.baas.sdk.async.AsyncCallBack;
import cn.sellelia.baas.sdk.http.HttpVerb;
import cn.sellelia.baas.sdk.utils.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.util.EntityUtils;
import org.jdeferred.Deferred;
import org.jdeferred.Promise;

public class KWFile extends BaseModel {

  /**
   * Default part and file name, used when no name is given.
   */
  public static final String DEFAULT_NAME = "file";
  public static final String DEFAULT_MIME_TYPE = "multipart/form-data";

  /**
   * 设置解析数据时的字符集
   */
  private static final String DEFAULT_CHAR_SET = "UTF-8";

  private String id;

  private String url;

  private File file;

  /**
   * Used as the multipart field name and the sent file name on upload, and as the local file name
   * on download.
   */
  private String fileName = DEFAULT_NAME;

  /**
   * When set, this stream is uploaded instead of the file field.
   */
  private InputStream in;
  
  private int size = 0;
  
  private String hash;
  
  public KWFile() {
    super("Base", "File");
  }

  /**
   * The given name is stored as is, even if null, unlike the stream constructor, which keeps the
   * default for a null or empty name.
   */
  public KWFile(File file, String fileName) {
    this();
    this.file = file;
    this.fileName = fileName;
    this.computeHash();
  }
  
  private void computeHash() {
	  
  }

  public KWFile(File file) {
    this(file, DEFAULT_NAME);
  }

	public KWFile(InputStream in, String fileName) {
		super("Base", "File");
		this.in = in;
		if(fileName != null && !fileName.equals("")) {
            this.fileName = fileName;
        }
		 this.computeHash();
	}
	
	public Promise<KWFile, Throwable, Double> asyncSave() {
    // The promise resolves with this same instance once save has filled in its id and url. Any
    // exception, checked or not, rejects the promise instead of being thrown.
    return asyncWarp(new AsyncCallBack<KWFile, Throwable, Double, KWFile>() {
      @Override
      public void call(Deferred<KWFile, Throwable, Double> deferred,
          KWFile self) {
        try {
          deferred.resolve(self.save());
        } catch (Exception e) {
          deferred.reject(e);
        }
      }
    });

  }

  public KWFile save() throws HttpException, IOException {
    // BROWSER_COMPATIBLE mode writes the multipart headers in the form browsers use for file
    // uploads.
    MultipartEntity entity = new MultipartEntity(
        HttpMultipartMode.BROWSER_COMPATIBLE);
    if (in == null) {
      entity.addPart(fileName, new FileBody(file, fileName, DEFAULT_MIME_TYPE,
          DEFAULT_CHAR_SET));
    } else {
    	entity.addPart(fileName, new InputStreamBody(in, fileName));
    }
    // The multipart entity is attached to this model before sending, so the POST below carries it
    // as its body while the params stay null.
    this.setHttpEntity(entity);
    String ret = sendRequest(HttpVerb.POST, "", null);
    List<Object> list = JsonUtil.parseList(ret);
    // The server replies with an array; only the first element's id and url are kept. An empty
    // array leaves both fields unchanged.
    if (list.size() > 0) {
      Map<String, String> map = (Map<String, String>) list.get(0);
      this.setId(map.get("id"));
      this.setUrl(map.get("url"));
    }
    if(logger.isDebugEnabled()){
	  logger.debug("save file {}" , ret);
    }
    return this;
  }

  /**
   * 删除文件
   * 
   * @return 删除的数量
   * @throws HttpException
   * @throws IOException
   */
  public int delete() throws HttpException, IOException {
    String id = this.getId();
    if (id == null || id.equals("")) {
      throw new IllegalArgumentException("ID不能为空");
    }
    String ret = sendRequest(HttpVerb.DELETE, id, null);
    Integer count = (Integer) JsonUtil.parseMap(ret).get("count");
    return count == null ? 0 : count;
  }

  /**
   * 下载文件到临时目录中以文件名命名的新文件
   * 
   * @return 下载的文件
   * @throws HttpException
   * @throws IOException
   */
  public File download() throws HttpException, IOException {
    String id = this.getId();
    if (id == null || id.equals("")) {
      throw new IllegalArgumentException("ID不能为空");
    }
    // Each call creates a new temporary directory with the "kwfile" prefix, so repeated downloads
    // with the same fileName do not overwrite each other.
    File target = new File(Files.createTempDirectory("kwfile").toFile(), fileName);
    // The whole response body is read into memory as a byte array and then written to the target
    // file in one go.
    Files.write(target.toPath(), EntityUtils.toByteArray(sendRequestSync(HttpVerb.GET, id + "/download", null)));
    return target;
  }

  public File getFile() {
    return file;
  }

  public void setFile(File file) {
    this.file = file;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * Returns the id held in this object's own field, which save and setId fill.
   */
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }
}
