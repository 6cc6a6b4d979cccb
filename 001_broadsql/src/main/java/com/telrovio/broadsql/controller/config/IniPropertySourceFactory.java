package com.telrovio.broadsql.controller.config;

import com.telrovio.broadsql.controller.shell.settings.SettingPaths;

import java.io.IOException;
import java.util.Properties;

import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.core.io.support.PropertySourceFactory;

/**
 * Loads the settings ini file as a property source through {@link SettingPaths#readIni}. A
 * non-file resource keeps Spring's own loading.
 */
public class IniPropertySourceFactory implements PropertySourceFactory {

    /** The loading, for code that loads a property file itself. */
    public static PropertySource<?> load(String name, EncodedResource resource) throws IOException {
        // When no name is given, the resource description names the property source.
        String sourceName = name != null ? name : resource.getResource().getDescription();
        // Files on disk go through readIni. Other resources, such as entries inside a jar, keep
        // Spring's own properties loading.
        Properties properties =
                resource.getResource().isFile()
                        ? SettingPaths.readIni(resource.getResource().getFile().toPath())
                        : PropertiesLoaderUtils.loadProperties(resource);
        return new PropertiesPropertySource(sourceName, properties);
    }

    @Override
    public PropertySource<?> createPropertySource(String name, EncodedResource resource)
            throws IOException {
        // Spring's route and direct callers share the same loading.
        return load(name, resource);
    }
}
