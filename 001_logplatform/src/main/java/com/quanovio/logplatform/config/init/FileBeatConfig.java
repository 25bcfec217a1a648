/*
 * Renders the filebeat.yml FreeMarker template from the /freemarker/ classpath directory into
 * filebeat/filebeat.yml under the user's home directory. initConfigFile builds a fresh FreeMarker
 * configuration on each call, loads the template, fills it from a one-entry model and writes the
 * result.
 */
package com.quanovio.logplatform.config.init;

import freemarker.template.Template;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.context.annotation.Configuration;

@Configuration
public class FileBeatConfig {
    /**
     * Resolved against the classpath; if the directory is absent, getResource returns null and
     * requireNonNull throws.
     */
    private static final String FILE_PATH = "/freemarker/";

    public void initConfigFile() throws Exception {
        /* 创建freemarker配置实例 */
        freemarker.template.Configuration configuration = new freemarker.template.Configuration(freemarker.template.Configuration.getVersion());
        //存放filebeat.yml模板的目录地址
        String resPath = Objects.requireNonNull(this.getClass().getResource(FILE_PATH)).getFile();
        //要输出filebeat.yml配置文件的路径
        String rootPath = System.getProperty("user.home") + "/filebeat/filebeat.yml";
        /* 指定模板路径 */
        configuration.setDirectoryForTemplateLoading(new File(resPath));
        /* 指定模板如何查看数据源属性, 默认utf-8 */
        configuration.setDefaultEncoding("utf-8");
        /* 获取模板 */
        Template template = configuration.getTemplate("filebeat.yml");
        /* 准备数据 */
        Map dataModel = new HashMap();
        // The template can read only this hello key.
        dataModel.put("hello", "this is my first freemarker test.");
        /* 静态化：参数1：dataModel：页面使用的动态数据；参数2：filewriter：生成的目标文件的流对象 */
        try (Writer out = new FileWriter(new File(rootPath))) {
            // FileWriter fails if the filebeat directory does not exist; try-with-resources closes
            // the writer even when processing throws.
            template.process(dataModel, out);
        }
    }
}
