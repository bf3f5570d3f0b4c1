package kafka.server

import org.apache.kafka.common.Uuid
import org.apache.kafka.common.message.DeleteTopicsResponseData.DeletableTopicResult

import java.util

/*
 * preExistingResponses: Responses from authorization, name resolution to
 * ID conversion. This includes authz failures, unresolvable names,
 * and duplicate resolution of the same ID/name.
 */
private case class AuthorizedDeleteTopics(
  idToName: util.Map[Uuid, String],
  preExistingResponses: util.List[DeletableTopicResult]
)
