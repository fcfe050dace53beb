/*
 * Registers the record module's converters and its query creator as Spring beans, each bean method
 * building one implementation from beans Spring injects into its parameters. Most converters need
 * only the TypeService, while the composite converters are given other converter beans declared in
 * this same class. Spring matches beans by type, so the order of the methods does not matter: a
 * bean may depend on one declared further down. The two converters that work on the full record
 * type ask for the ExtendedTypeService bean by its qualifier, and DataStoresSpringConfig is
 * imported so that its beans share this context.
 */
package com.torneno.record.config;

import com.torneno.convert.CdtsToTypedValueConverter;
import com.torneno.convert.CdtsToTypedValueConverterImpl;
import com.torneno.convert.record.DetailViewCfgToDesignerDtoConverter;
import com.torneno.convert.record.DetailViewCfgToDesignerDtoConverterImpl;
import com.torneno.convert.record.FacetOptionCfgToUserFilterOptionConverter;
import com.torneno.convert.record.FacetOptionCfgToUserFilterOptionConverterImpl;
import com.torneno.convert.record.FieldCfgToUserFilterConverter;
import com.torneno.convert.record.FieldCfgToUserFilterConverterImpl;
import com.torneno.convert.record.ListViewToUserDtoRecordItemConverter;
import com.torneno.convert.record.ListViewToUserDtoRecordItemConverterImpl;
import com.torneno.convert.record.RTFacetsToUserDtoRTItemConverter;
import com.torneno.convert.record.RTFacetsToUserDtoRTItemConverterImpl;
import com.torneno.convert.record.RTSummaryToDesignerDtoRTConverter;
import com.torneno.convert.record.RTSummaryToDesignerDtoRTConverterImpl;
import com.torneno.convert.record.RTSummaryToUserDtoRTItemConverter;
import com.torneno.convert.record.RTSummaryToUserDtoRTItemConverterImpl;
import com.torneno.convert.record.RecordTypeToDtoConverter;
import com.torneno.convert.record.RecordTypeToDtoConverterImpl;
import com.torneno.convert.record.RelatedActionCfgToDtoConverter;
import com.torneno.convert.record.RelatedActionCfgToDtoConverterImpl;
import com.torneno.convert.record.UserDtoFacetOptionGroupConverter;
import com.torneno.convert.record.UserDtoFacetOptionGroupConverterImpl;
import com.torneno.convert.record.UserDtoRecordListConverter;
import com.torneno.convert.record.UserDtoRecordListConverterImpl;
import com.torneno.record.data.RecordQueryCreator;
import com.torneno.record.data.RecordQueryCreatorImpl;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.spring.DataStoresSpringConfig;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Spring config for the record specific beans.
 */
@Configuration
@Import({ DataStoresSpringConfig.class })
public class RecordSpringConfig {
    // Converter from CDT values to typed values, built on the TypeService alone.
    @Bean
    public CdtsToTypedValueConverter cdtsToTypedValueConverter(TypeService typeService) {
        return new CdtsToTypedValueConverterImpl(typeService);
    }

    // Groups facet options for user DTOs, and is used again by the RT facets converter and the
    // record list converter below.
    @Bean
    public UserDtoFacetOptionGroupConverter userDtoFacetOptionGroupConverter(TypeService typeService) {
        return new UserDtoFacetOptionGroupConverterImpl(typeService);
    }

    // The bean name does not follow the method's return type, so any qualifier lookup has to use
    // this method name.
    @Bean
    public ListViewToUserDtoRecordItemConverter lvItemToUserDtoRecordItemConverter(TypeService typeService) {
        return new ListViewToUserDtoRecordItemConverterImpl(typeService);
    }

    // The only bean here with no dependencies.
    @Bean
    public RecordQueryCreator recordQueryCreator() {
        return new RecordQueryCreatorImpl();
    }

    // Takes the facet converter and the summary converter, the second declared just below; Spring
    // builds both before calling this method.
    @Bean
    public RTFacetsToUserDtoRTItemConverter rtFacetsToUserDtoRTItemConverter(UserDtoFacetOptionGroupConverter facetConverter,
            RTSummaryToUserDtoRTItemConverter summaryConverter) {
        return new RTFacetsToUserDtoRTItemConverterImpl(facetConverter, summaryConverter);
    }

    @Bean
    public RTSummaryToUserDtoRTItemConverter rtSummaryToUserDtoRTItemConverter(TypeService typeService) {
        return new RTSummaryToUserDtoRTItemConverterImpl(typeService);
    }

    @Bean
    public RTSummaryToDesignerDtoRTConverter rtSummaryToDesignerDtoRTConverter(TypeService typeService) {
        return new RTSummaryToDesignerDtoRTConverterImpl(typeService);
    }

    // The qualifier selects the bean named processDesignService, so the choice stays fixed even if
    // more than one ProcessDesignService bean is present.
    @Bean
    public RelatedActionCfgToDtoConverter relatedActionCfgToDtoConverter(TypeService typeService,
            @Qualifier("processDesignService") ProcessDesignService pds, ServiceContextProvider svcCtxProvider) {
        return new RelatedActionCfgToDtoConverterImpl(typeService, pds, svcCtxProvider);
    }

    @Bean
    public FacetOptionCfgToUserFilterOptionConverter facetOptionCfgToUserFilterOptionConverter(TypeService typeService) {
        return new FacetOptionCfgToUserFilterOptionConverterImpl(typeService);
    }

    // Named detailViewCfgToDesignerDto without a Converter suffix, which matters when the bean is
    // looked up by name.
    @Bean
    public DetailViewCfgToDesignerDtoConverter detailViewCfgToDesignerDto(TypeService typeService) {
        return new DetailViewCfgToDesignerDtoConverterImpl(typeService);
    }

    // The parameters are listed in a different order from the constructor's: the repository is
    // passed second and the user filter converter third, so any change to the constructor has to
    // be checked against the argument list below.
    @Bean
    public RecordTypeToDtoConverter recordTypeToDesignerDtoRecordTypeConverter(
            @Qualifier("extendedTypeService") ExtendedTypeService typeService,
            FieldCfgToUserFilterConverter userFilterConverter,
            DataStoreConfigRepository dataStoreConfigRepository,
            DetailViewCfgToDesignerDtoConverter detailViewConverter,
            RelatedActionCfgToDtoConverter relatedActionConverter) {
        return new RecordTypeToDtoConverterImpl(typeService, dataStoreConfigRepository,
                userFilterConverter, detailViewConverter, relatedActionConverter);
    }

    // Builds user filters from field configs, using the facet option converter for each option; it
    // is injected into the record type converter above.
    @Bean
    public FieldCfgToUserFilterConverter fieldCfgToUserFilterConverter(TypeService typeService,
            FacetOptionCfgToUserFilterOptionConverter optionConverter) {
        return new FieldCfgToUserFilterConverterImpl(typeService, optionConverter);
    }

    // Sits at the top of the converter graph: it uses the record type converter, which in turn
    // brings in the filter, detail view and related action converters.
    @Bean
    public UserDtoRecordListConverter userDtoRecordListConverter(
            @Qualifier("extendedTypeService") ExtendedTypeService typeService,
            RecordTypeToDtoConverter recordTypeConverter,
            UserDtoFacetOptionGroupConverter facetConverter) {
        return new UserDtoRecordListConverterImpl(typeService, recordTypeConverter, facetConverter);
    }
}
