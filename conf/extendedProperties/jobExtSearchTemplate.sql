SELECT j.*, t.job_template_name{EXT_SELECTS} FROM {schemaName}_jobs j LEFT OUTER JOIN {schemaName}_job_templates t ON t.job_template_id = j.job_template_id {EXT_JOINS}
