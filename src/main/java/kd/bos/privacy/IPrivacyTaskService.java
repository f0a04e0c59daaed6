package kd.bos.privacy;

import java.util.List;

/**
 * 隐私数据迁移任务服务
 */
public interface IPrivacyTaskService {

    /**
     * 执行方案下未执行的加解密任务
     */
    void executeTask(List<Long> idList);

    /**
     * 根据方案ID新增加密任务
     */
    void saveEncryptTask(List<Long> schemeIdList);

    /**
     * 根据方案ID新增解密任务
     */
    void saveDecryptTask(List<Long> schemeIdList);
}
