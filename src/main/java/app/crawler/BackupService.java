/*
 * Manages crawler backups. A new backup is refused with "0" while any record has status '0', and
 * with "1" once ten records exist. Otherwise it gets a default remark if none is given, is saved
 * as a record with status "0", and is sent as a BackupTask to the backup queue. Deletion removes
 * the table row and then the stored file, and restore passes a stored .zip's bytes to the backup
 * API. Both listing methods serialize matching records to JSON using the configured date format,
 * and return null when nothing matches.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_BackupTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

import com.google.gson.GsonBuilder;

public final class BackupService implements BackupOperations {
	private AppContext context;
	
	public BackupService(AppContext context) {
		this.context = context;
	}

	/**
	 * 删除某个备份
	 */
	@Override
	public boolean deleteBackup(Long backupId){
		PersistenceGateway persistence = context.getPersistence();
		// A missing record counts as already deleted, so the method returns true without touching
		// storage.
		Crawler_BackupTable backup = persistence.loadOneOrNull(
				Crawler_BackupTable.class, backupId);
		if (backup == null) {
			return true;
		}
		// The filename is read before the row is deleted because it is needed afterwards to remove
		// the stored file.
		String fileName = backup.getFilename();// 文件名
		persistence.deleteById(Crawler_BackupTable.class, backupId);
		Storage storage = context.getStorage();
		storage.deleteFile(fileName);
		return true;
	}
	
	/**
	 * 备份到文件写表以及写文件的实现
	 * 
	 * @param request 备份请求
	 * @return
	 */
	@Override
	public String createBackup(BackupRequest request) {
		Long[] ids = request.getIds();
		String[] names = request.getNames();
		String user = request.getUserName();
		String remark = request.getRemark();
		// The check order matters: a pending backup is reported as "0" even when the count limit
		// is also reached.
		if (hasPendingBackup()) { // 同时只能进行一次备份和恢复
			return "0";
		}
		// The limit counts every record whatever its status, so with 10 stored backups each new
		// request gets "1" until one is deleted.
		if(hasBackupCountAtLeast(10)) {// 同一个系统内最多保存10个备份
			return "1";
		}
		String queueName = context.getTaskManager().getQueueSettings()
				.getQueueName("backup");
		// For the default remark, one id appends two spaces and the site name, and two or more ids
		// append desc2. A null array means all sites and appends desc3, while an empty non-null
		// array takes the multi-site branch.
		if(remark == null || remark.isEmpty()){
			String defaultRemark = Messages.get("backup.remark.desc1");
			if (ids != null) {
				if (ids.length == 1) {// 单个站点备份
					Crawler_SiteTable site = context.getSiteService().findSite(ids[0]);
					remark = defaultRemark + "  " + site.getName();
				} else { // 多个站点：>=2
					remark = defaultRemark
							+ Messages.get("backup.remark.desc2");
				}
			} else { // 全部备份
				remark = defaultRemark + Messages.get("backup.remark.desc3");
			}
		}
		BackupApi backupApi = context.getBackupApi();
		// The record is saved with status "0" before the task is submitted, so hasPendingBackup
		// blocks further backups until that status changes.
		Long backupId = backupApi.saveBackup(null, ids, queueName,
				"0", remark);
		BackupParams params = new BackupParams(ids, names);
		Map<String, Object> backupParams = params.toMap();
		// The task carries the new record id so the queued work can be matched to this record.
		BackupTask task = new BackupTask.Builder().id(backupId).queueName(queueName)
												.ids(ids).names(names).user(user)
												.params(backupParams).type(MessageType.BACKUP.name()).build();
		context.getTaskManager().getBackupQueue().submit(task);
		return "success";
		
	}

	/**
	 * 根据备份id列出一条备份详情记录
	 */
	@Override
	public String listBackups(Long backupId) {
		BackupApi backupApi = context.getBackupApi();
		List<Crawler_BackupTable> backupList = backupApi
				.listBackupsByIds(Arrays.asList(backupId));
		String jsonInfo = null;
		if (backupList == null || backupList.isEmpty()) {
			return jsonInfo;
		}
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(Date.class,
				new DateAdapter(context.getConfig().getDateFormat()));
		jsonInfo = JsonUtil.toJson(backupList, builder);
		return jsonInfo;
	}

	/**
	 * 根据备份id列表列出一组备份记录
	 */
	@Override
	public String listBackupsByIds(Long userId , Long[] backupIds) {
		if (backupIds == null || backupIds.length == 0) {
			return null;
		}
		BackupApi backupApi = context.getBackupApi();
		List<Crawler_BackupTable> backupList = backupApi
				.listBackupsByIds(Arrays.asList(backupIds));
		String jsonInfo = null;
		if (backupList == null || backupList.isEmpty()) {
			return jsonInfo;
		}
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(Date.class,
				new DateAdapter(context.getConfig().getDateFormat()));
		jsonInfo = JsonUtil.toJson(backupList, builder);
		return jsonInfo;
	}


	/**
	 * 
	 * @param backupId-备份表ID
	 * @param fileName-待恢复的文件名
	 */
	@Override
	public boolean restoreBackup(Long backupId, String fileName){
		// Only names ending in .zip, in any letter case, are accepted; any other name returns
		// false without reading storage.
		if(!fileName.toLowerCase().endsWith(".zip"))
			return false;
		Storage storage = context.getStorage();
		StoredFile storedFile = storage.getFile(fileName);
		BackupApi backupApi = context.getBackupApi();
		// The base name drops the directory and extension, so "dir/full.ZIP" becomes "full".
		String name = FilenameUtils.getBaseName(fileName);
		try {
			backupApi.restoreUpload(name, storedFile.getBytes(), backupId);
		}catch(Exception e){
			ErrorLog.logError( Messages.get("restoreTask.data.failure") , e);
			return false;
		}
		
		return true;
	}
	private boolean hasPendingBackup() {
		PersistenceGateway persistence = context.getPersistence();
		// Status '0' marks a backup that is still running; any count above zero blocks a new one.
		Long result = persistence.queryCount("select from "
				+ Crawler_BackupTable.class.getName() + " where status=='0'");
		if (result > 0) {
			return true;
		}
		return false;
	}

	private boolean hasBackupCountAtLeast(int limit) {
		PersistenceGateway persistence = context.getPersistence();
		Long result = persistence.queryCount("select from "
				+ Crawler_BackupTable.class.getName());
		if (result >= limit) {
			return true;
		}
		return false;
	}
}
